package com.callazo.androidutil;

/**
 * Told of each step of a long task, in the units of its maximum.
 */
public interface ProgressListener {
    void incProgress(int delta);
}
