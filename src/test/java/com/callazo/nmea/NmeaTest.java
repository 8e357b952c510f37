package com.callazo.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * L22: a sentence with a good checksum splits into verb and fields, empty ones included.
 */
public class NmeaTest {
    @Test
    public void checksumVerbAndFields() {
        Nmea n = new Nmea("$GPGLL,4916.45,N,12311.12,W,225444,A,*1D");
        assertEquals("GPGLL", n.verb);
        assertEquals(8, n.fields.length);
        assertEquals("A", n.fields[6]);
        try {
            new Nmea("$GPGLL,4916.45,N,12311.12,W,225444,A,*1E");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
