/*
 * Maps numeric record-type codes to enum constants; fromInt turns any code not listed into
 * UNKNOWN.
 */
package com.callazo.intelhex;

public enum RecordType {
    DATA(0),
    EOF(1),
    EXT_SEG(2),
    START_SEG(3),
    EXT_LIN(4),
    START_LIN(5),
    UNKNOWN(255);

    int id;
    RecordType(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }

    /**
     * Scans values() in order, so 4 gives EXT_LIN and 7 gives UNKNOWN.
     */
    public static RecordType fromInt(int id) {
        for (RecordType rt : values()) {
            if (rt.id == id) return rt;
        }
        return UNKNOWN;
    }
}
