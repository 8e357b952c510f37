/*
 * Implements DeviceLimiter by answering 256 for any device id.
 */
package com.callazo.licensing;

public class NullDeviceLimiter implements DeviceLimiter {
    @Override
    public int isDeviceAllowed(String id) {
        return 256;
    }
}
