/*
 * Receives blocks of bytes with their start addresses, then an end signal.
 */
package com.callazo.intelhex;

public interface DataListener {
    public void data(long address, byte[] data);
    public void eof();
}
