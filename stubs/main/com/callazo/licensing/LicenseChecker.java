/*
 * Stand-in for the licence-check library's LicenseChecker (outside code, served by no registry).
 * It stands for the device's licence service, which these machines lack: the service always
 * answers "not licensed" (561), later on the main thread as the real service does.
 */
package com.callazo.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 561;
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(NOT_LICENSED, null);
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
