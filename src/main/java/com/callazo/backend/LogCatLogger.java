/*
 * Sends log messages to Android logcat at debug level; nothing is stored, so retrieval returns
 * null and close does nothing.
 */
package com.callazo.backend;

import android.util.Log;

import com.callazo.logging.Destination;

/**
 * {@link com.callazo.logging.Destination} for Android
 */
public class LogCatLogger implements Destination {
    @Override
    public void sendMessage(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public String retrieveMessages(int numberToRetrieve) {
        return null;
    }

    @Override
    public void close() {

    }

}
