/*
 * Adapts one platform GATT service to the BleGattService layer. It remembers the owning device so
 * that the characteristics it builds are tied to that device.
 */
package com.callazo.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class AndroidBleGattService extends BleGattService {
    private BluetoothGattService service;
    private AndroidBleDevice device;
    public AndroidBleGattService(AndroidBleDevice device, BluetoothGattService service)
    {
        this.device = device;
        this.service = service;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public AndroidBleDevice getDevice()
    {
        return device;
    }

    @Override
    public String getUuid() {
        return service.getUuid().toString();
    }

    /**
     * Builds a new wrapper for each platform characteristic every time it is called. Repeated
     * calls therefore return distinct objects, which still compare equal by device and UUID.
     */
    @Override
    protected List<BleCharacteristic> fetchCharacteristics() {
        ArrayList<BleCharacteristic> list = new ArrayList<>();
        for(BluetoothGattCharacteristic ch:service.getCharacteristics())
        {
            list.add(new AndroidBleCharacteristic(device, ch));
        }

        return list;
    }
}
