/*
 * Stand-in for the licence-check library's LicenseCheckerCallback (outside code, served by no
 * registry): how the licence check answers.
 */
package com.callazo.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason, ResponseData data);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
