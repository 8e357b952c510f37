/*
 * Stand-in for the licence-check library's ServerManagedPolicy (outside code, served by no
 * registry): allows access only after a licensed (256) response.
 */
package com.callazo.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int lastResponse = 291;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == 256;
    }
}
