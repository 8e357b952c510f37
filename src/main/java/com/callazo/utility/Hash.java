/*
 * Hashes strings with SHA-256 into lower-case hex text.
 */
package com.callazo.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
    /**
     * @return the SHA-256 of the UTF-8 bytes of s, as lower-case hex
     */
    public static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
