/*
 * Abstract GATT service whose subclass supplies the UUID and the characteristic list. The list is
 * fetched on first use and cached, and lookups and the text dump read that cached list.
 */
package com.callazo.ble;

import java.util.List;

public abstract class BleGattService {
    private List<BleCharacteristic> characteristics;
    abstract public String getUuid();

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Service: ");
        sb.append(getUuid());
        sb.append(":\n");
        if (getCharacteristics() != null) {
            for(BleCharacteristic ch: getCharacteristics()) {
                sb.append("\t\t");
                sb.append(ch.toString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    public List<BleCharacteristic> getCharacteristics() {
        // A null result is not cached, so fetchCharacteristics is tried again on the next call.
        if(characteristics == null) {
            characteristics = fetchCharacteristics();
        }

        return characteristics;
    }

    abstract protected List<BleCharacteristic> fetchCharacteristics();

    /**
     * Returns the first characteristic whose is() matches, or null when the list is missing or
     * nothing matches.
     */
    public BleCharacteristic getCharacteristic(String uuidString) {
        List<BleCharacteristic> ches = getCharacteristics();
        if (ches == null) {
            return null;
        }
        for(BleCharacteristic characteristic: ches) {
            if (characteristic.is(uuidString)) {
                return characteristic;
            }
        }
        return null;
    }

    public boolean is(String s) {
        // Case-insensitive; s is the receiver, so it must not be null.
        return s.equalsIgnoreCase(getUuid());
    }

    public static String toString(List<BleGattService> services) {
        StringBuilder sb = new StringBuilder();
        for(BleGattService service : services) {
            sb.append(service.toString());
        }
        return sb.toString();
    }
}
