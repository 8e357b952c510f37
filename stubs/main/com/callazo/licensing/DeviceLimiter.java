/*
 * Stand-in for the licence-check library's DeviceLimiter (outside code, served by no registry).
 */
package com.callazo.licensing;

public interface DeviceLimiter {
    int isDeviceAllowed(String userId);
}
