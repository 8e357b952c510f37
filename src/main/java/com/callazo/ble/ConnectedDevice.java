/*
 * Scan-result form of a device that is already connected or saved. It reports no manufacturer
 * data, so its type comes from the discovered services or is fixed. It also carries an aircraft
 * type.
 */
package com.callazo.ble;

import com.callazo.data.EmaxDevice;
import com.callazo.data.EmaxProfile;
import com.callazo.dfu.DFULoader;

public class ConnectedDevice extends BleScanResult{
    private EmaxProfile.AircraftType aircraftType;

    public ConnectedDevice(BleDevice bleDevice) {
        super(bleDevice.getAddress(), bleDevice.getName(), false);
        // The OTA service is checked first, so a device with both kinds of service reports
        // OTA_DFU; one with neither stays UNKNOWN.
        if (bleDevice.getService(DFULoader.OTA_SERVICE) != null) {
            setDeviceType(BleDevice.Type.OTA_DFU);
        } else if (
                (bleDevice.getService(EmaxDevice.SERVICE2) != null) ||
                (bleDevice.getService(EmaxDevice.SERVICE1) != null)
            ){
            setDeviceType(BleDevice.Type.BLUEMAX);
        }
    }

    public ConnectedDevice(String address, String name) {
        super(address, name, false);
        // Saved devices are taken as BLUEMAX and flagged through savedDevice.
        setDeviceType(BleDevice.Type.BLUEMAX);
        savedDevice  = true;
    }

    @Override
    public byte[] getManufacturerData(int id) {
        return null;
    }

    public EmaxProfile.AircraftType getAircraftType() {
        return aircraftType;
    }

    public void setAircraftType(EmaxProfile.AircraftType aircraftType) {
        this.aircraftType = aircraftType;
    }
}
