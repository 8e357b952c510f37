/*
 * Stand-in for the licence-check library's AESObfuscator (outside code, served by no registry).
 * The stand-in policy keeps nothing on the device, so there is nothing to obfuscate.
 */
package com.callazo.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
