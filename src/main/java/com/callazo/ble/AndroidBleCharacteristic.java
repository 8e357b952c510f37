/*
 * Wraps one platform GATT characteristic for the cross-platform BleCharacteristic layer. It keeps
 * the owning AndroidBleDevice so that device code can cast back and reach the platform object for
 * reads, writes and notification setup. The write type is recorded in the base class and copied
 * onto the platform characteristic where a matching constant exists.
 */
package com.callazo.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.callazo.logging.CJLog;

public class AndroidBleCharacteristic extends BleCharacteristic{
    private BluetoothGattCharacteristic characteristic;
    private AndroidBleDevice androidBleDevice;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public AndroidBleCharacteristic(AndroidBleDevice device, BluetoothGattCharacteristic characteristic)
    {
        super(device);
        this.androidBleDevice = device;
        this.characteristic = characteristic;
    }

    @Override
    public void setWriteType(WriteType writeType) {
        super.setWriteType(writeType);
        switch(writeType)
        {
            case NORMAL:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            // NO_RESPONSE is only recorded in the base class, and the platform characteristic
            // keeps whatever write type it already had.
            case NO_RESPONSE:
                CJLog.logMsg("not Setting write type to no response");
                break;
            case SIGNED:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                break;
            default:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    @Override
    public String getUuid() {
        return characteristic.getUuid().toString();
    }

    public AndroidBleDevice getAndroidBleDevice() {
        return androidBleDevice;
    }
}
