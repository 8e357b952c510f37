package com.callazo.licensing;

/**
 * A strict licensing policy that disallows access if there is an error in the response.
 */
public class StrictPolicy implements Policy {
    private int mLastResponse;

    public StrictPolicy() {
        // Starts at a value other than 256, so access is denied until a response arrives.
        mLastResponse = 291;
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == 256;
    }
}
