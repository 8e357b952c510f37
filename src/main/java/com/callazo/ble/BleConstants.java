/*
 * Groups numeric identifiers and a device name as public static fields, none of which are final.
 */
package com.callazo.ble;

public class BleConstants {
    public static int CJ_MANUF_ID = 0x0472;
    public static int BLUEMAX_MODEL = 0x0AAA;
    public static int OTA_MODEL = 0xFFFF;

    public static String OTA_NAME = "BlueMAX OTA";
}
