/*
 * One scan result: address, name, connectable flag, RSSI, and a device type derived from
 * manufacturer data or the name. Equality and hash use only the address, so distinct() and hash
 * sets treat repeat results from one device as one.
 */
package com.callazo.ble;

public abstract class BleScanResult {
    /**
     * Icon names indexed by the value from getSignal, from 0 to 5.
     */
    public static final String signalBarNames[] = new String[]{"signal_0bar", "signal_1bar", "signal_2bar", "signal_3bar", "signal_4bar", "signal_5bar"};

    private BleDevice.Type type = BleDevice.Type.UNKNOWN;
    private String address;
    private String name;
    private int rssi = -200;    // default to obviously invalid

    private boolean connectable;
    protected boolean savedDevice = false;

    public BleScanResult(String address, String name, boolean connectable) {
        this.address = address;
        this.name = name;
        this.connectable = connectable;
    }

    /**
     * Maps RSSI to a bar count: offset = rssi + 110, bars = (6 * offset + 37) / 75, capped at 5.
     * For example -80 gives 30, so 217 / 75 = 2; -30 gives 517 / 75 = 6, capped to 5; the default
     * -200 gives 0.
     */
    public int getSignal() {
        int dbmOffset = getRssi() + 110;
        int sigBars;
        if (dbmOffset < 0) {
            sigBars = 0;
        } else {
            sigBars = (signalBarNames.length*dbmOffset + 37)/75;
            if (sigBars >= signalBarNames.length) {
                sigBars = signalBarNames.length - 1;
            }
        }
        return sigBars;
    }

    public int hashCode() {
        return address.hashCode();
    }

    public boolean equals(Object obj) {
        return (obj instanceof BleScanResult) && address.equals(((BleScanResult) obj).address);
    }

    protected void setDeviceType(BleDevice.Type type ) {
        this.type = type;
    }

    abstract public byte[] getManufacturerData(int id);

    protected void setDeviceType() {
        type = BleDevice.Type.UNKNOWN;
        byte[] manufacturerData = getManufacturerData(BleConstants.CJ_MANUF_ID);
        if (manufacturerData != null && manufacturerData.length >= 2 ){
            // Model ID is read little-endian from the first two bytes, so bytes 0x34, 0x12 give
            // 0x1234.
            int modelID = (manufacturerData[0] & 0xFF) + ((manufacturerData[1] & 0xFF) << 8);
            if (modelID == BleConstants.BLUEMAX_MODEL) {
                type = BleDevice.Type.BLUEMAX;
                return;
            }
            if (modelID == BleConstants.OTA_MODEL) {
                type = BleDevice.Type.OTA_DFU;
                return;
            }
        }
        // The name is checked only when the manufacturer data is missing, too short, or names
        // neither model.
        if (BleConstants.OTA_NAME.equals(name)) {
            type = BleDevice.Type.OTA_DFU;
        }
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public BleDevice.Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSavedDevice() {
        return savedDevice;
    }
}
