/*
 * Checked exception that optionally carries a message and holds no other state.
 */
package com.callazo.intelhex;

public class IntelHexException extends Exception {
    public IntelHexException() {
    }

    public IntelHexException(String s) {
        super(s);
    }
}
