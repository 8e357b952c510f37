package com.callazo.ble;

import com.callazo.data.EmaxProfile;

public class ConnectedDevice extends BleScanResult{
    private EmaxProfile.AircraftType aircraftType;

    /**
     * Type comes from the services found. The OTA service takes precedence over the BLUEMAX
     * services, and with neither the type stays UNKNOWN.
     */
    public ConnectedDevice(BleDevice bleDevice) {
        super(bleDevice.getAddress(), bleDevice.getName(), false);
        if (bleDevice.getService("740A5C02-FBBE-4B01-A50F-2E0A38BC600E") != null) {
            setDeviceType(BleDevice.Type.OTA_DFU);
        } else if (
                (bleDevice.getService("22580000-4ED6-4FA6-9F2F-C278E865228C") != null) ||
                (bleDevice.getService("773C1000-D065-45BD-890B-D960E85E0247") != null)
            ){
            setDeviceType(BleDevice.Type.BLUEMAX);
        }
    }

    public ConnectedDevice(String address, String name) {
        // A saved device is not connectable and is assumed to be BLUEMAX.
        super(address, name, false);
        setDeviceType(BleDevice.Type.BLUEMAX);
        savedDevice  = true;
    }

    @Override
    public byte[] getManufacturerData(int id) {
        // No advertisement data, so setDeviceType() can only rely on the name.
        return null;
    }

    public EmaxProfile.AircraftType getAircraftType() {
        return aircraftType;
    }

    public void setAircraftType(EmaxProfile.AircraftType aircraftType) {
        this.aircraftType = aircraftType;
    }
}
