/*
 * Builds a BleScanResult from a platform scan. The address and name come from the device, a
 * discoverable flag comes from the advertising flags, and manufacturer data comes from the kept
 * scan record.
 */
package com.callazo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public class AndroidBleScanResult extends BleScanResult {
    private ScanRecord scanRecord;

    public AndroidBleScanResult(BluetoothDevice dev, ScanResult scanResult) {
        // bit 1 of the advertising flags marks the device as discoverable
        super(dev.getAddress(), dev.getName(), (scanResult.getScanRecord() != null && scanResult.getScanRecord().getAdvertiseFlags() != -1 && (scanResult.getScanRecord().getAdvertiseFlags() & 2) != 0));
        scanRecord = scanResult.getScanRecord();
        setDeviceType();
    }

    @Override
    public byte[] getManufacturerData(int manuf) {
        return scanRecord == null ? null : scanRecord.getManufacturerSpecificData(manuf);
    }



}
