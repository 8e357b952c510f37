package com.callazo.license;

/**
 * The licence, trial or inventory answer is not ready yet; ask again later.
 */
public class LicensingStateException extends Exception {
    public LicensingStateException(String message) {
        super(message);
    }
}
