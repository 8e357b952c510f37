package com.callazo.ble;

/**
 * A Bluetooth LE scan that could not start, with the reason the scanner gave.
 */
public class BleScanException extends Exception {
    public enum ScanError {
        SCAN_ALREADY_STARTED,
        APP_REGISTRATION_FAILED,
        UNSUPPORTED_FEATURE,
        SCAN_INTERNAL_ERROR,
        UNKNOWN_ERROR
    }

    public BleScanException(ScanError error) {
        super("Scan failed: " + error);
    }
}
