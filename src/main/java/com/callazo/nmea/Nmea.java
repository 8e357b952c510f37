/*
 * Parses an NMEA-style sentence into a five-character verb and its fields. The string constructor
 * trims the input, then requires a leading '$', a '*' three characters from the end and a matching
 * two-digit hex checksum before splitting. The list constructor stores its values without any
 * checks.
 */
package com.callazo.nmea;

import java.util.List;

public class Nmea {
    String verb;
    String[] fields;

    public Nmea(String verb, List<String> fields) {
        this.verb = verb;
        this.fields = fields.toArray(new String[0]);
    }

    public Nmea(String buffer) throws IllegalArgumentException {
        buffer = buffer.trim();
        if (buffer.length() < 9 || !buffer.startsWith("$"))
            throw new IllegalArgumentException("Invalid NMEA string");
        int len = buffer.length();
        String star = buffer.substring(len-3,len-2);
        if (!star.equals("*"))
            throw new IllegalArgumentException("Missing '*'");
        // checksum covers everything between '$' and '*'
        int check = getCheckSum(buffer.substring(1,len-3));
        int cval = Integer.parseInt(buffer.substring(len-2,len),16);
        if (check != cval)
            throw new IllegalArgumentException("Bad checksum");
        verb = buffer.substring(1,6);
        // The -1 limit keeps empty fields, so "$GPXXX,a,,*hh" yields "", "a", "", "".
        fields = buffer.substring(6,len-3).split(",", -1);
    }

    private int getCheckSum(String buffer) {
        int sum=0;
        int len = buffer.length();
        // XORs the low byte of each character.
        while (len != 0)
            sum ^=buffer.charAt(--len) & 0xff;
        return sum;
    }
}
