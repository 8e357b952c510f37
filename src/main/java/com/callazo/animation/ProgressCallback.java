package com.callazo.animation;

/**
 * This has the same contract as Animation.Listener, but it is a separate type, so one cannot stand
 * in for the other.
 */
public interface ProgressCallback
{
    void onProgress(float progress);    // Progress fraction will go from 0 to 1.
}
