/*
 * Base class for a characteristic of one BleDevice. It is identified by its UUID string, compared
 * without regard to case, and equals, hashCode and is all follow that rule.
 */
package com.callazo.ble;

import io.reactivex.SingleObserver;

public abstract class BleCharacteristic {
    private final BleDevice device;
    /**
     * Set by the code that waits for a notification setup. onNotificationSet completes it with
     * this characteristic.
     */
    public SingleObserver<? super BleCharacteristic> notificationObserver;

    /**
     * Stays NORMAL until setWriteType is called.
     */
    private WriteType writeType = WriteType.NORMAL;

    /**
     * The argument is ignored, and success is always reported for this object. Nothing happens if
     * no observer is set.
     */
    public void onNotificationSet(BleCharacteristic ch) {
        if(notificationObserver != null)
            notificationObserver.onSuccess(this);
    }

    public boolean is(String s)
    {
        return s.equalsIgnoreCase(getUuid());
    }

    public String toString()
    {
        return "Characteristic " + getUuid();
    }

    public BleCharacteristic(BleDevice device){
        this.device = device;
    }

    public BleDevice getDevice() {
        return device;
    }

    public abstract String getUuid();

    public WriteType getWriteType() {
        return writeType;
    }

    public void setWriteType(WriteType writeType) {
        this.writeType = writeType;
    }

    public enum WriteType {
        NORMAL,
        NO_RESPONSE,
        SIGNED
    }

    @Override
    public boolean equals(Object o) {
        return  (o != null && o instanceof BleCharacteristic) && (device.equals(((BleCharacteristic) o).device) && getUuid().equalsIgnoreCase(((BleCharacteristic) o).getUuid()));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal characteristics hash alike.
        return device.hashCode() * 31 + getUuid().toLowerCase().hashCode();
    }
}
