/*
 * Keeps two int counts, total and current, and moves them to and from an 8-byte block. getBytes
 * writes total at offset 0 and current at offset 4 through EmaxDevice.putQuadWord, and the byte[]
 * constructor reads them back with getQuadWord. Both fields are Expose-annotated, so they are
 * saved inside EmaxProfile's JSON.
 */
package com.callazo.data;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class FlightTime {
    @Expose(deserialize = true, serialize = true) private int total;
    @Expose(deserialize = true, serialize = true) private int current;

    public FlightTime(int total, int current) {
        this.total = total;
        this.current = current;
    }

    public FlightTime(byte[] flightData) {
        // A block shorter than 8 bytes leaves both counts at 0.
        if (flightData.length >= FlightData.Length.offset) {
            total = EmaxDevice.getQuadWord(flightData, FlightData.Total.offset);
            current = EmaxDevice.getQuadWord(flightData, FlightData.Current.offset);
        }
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    enum FlightData {
        Total(0),
        Current(4),
        Length(8);

        int offset;

        FlightData(int offset){
            this.offset = offset;
        }
    }

    public byte[] getBytes() {
        byte[] flightData = new byte[FlightData.Length.offset];
        EmaxDevice.putQuadWord(flightData, total, FlightData.Total.offset);
        EmaxDevice.putQuadWord(flightData, current, FlightData.Current.offset);
        return flightData;
    }

    public String getFlightString() {
        // Treats current as seconds: 5430 gives 5430/3600 = 1 and (5430/60)%60 = 30, so "01:30".
        return String.format(Locale.US,"%02d:%02d", current/3600, (current/60)%60);
    }

    public String getTotalString() {
        // Hours to one decimal: total 9000 gives 2.5.
        return String.format(Locale.US,"%.1f", total/3600f);
    }

    public String toString() {
        return "FlightTime[" + total +
                "/" + current +
                ']';
    }
}
