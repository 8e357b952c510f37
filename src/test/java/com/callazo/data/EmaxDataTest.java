/*
 * Writes a row from an EmaxData with two values set and reads it into a second EmaxData built with
 * the same arguments, so both share one column layout.
 */
package com.callazo.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A10's engine log rows: a row the log writes reads back, an unset channel stays unset.
 */
public class EmaxDataTest {
    @Test
    public void loggedRowReadsBack() {
        EmaxProfile profile = new EmaxProfile(EmaxProfile.AircraftType.SR22TN_G3, "DEMO", "DEMO");
        EmaxData logged = new EmaxData(null, profile, 1, 2, 3, 6, 1);
        // Temperatures are stored converted from Fahrenheit; the checks compare converted values
        // within 0.01.
        logged.setCht(0, EmaxData.fromFarenheit(340));
        logged.setOilTemp(EmaxData.fromFarenheit(185));
        String row = logged.toLogString();

        EmaxData read = new EmaxData(null, profile, 1, 2, 3, 6, 1);
        read.fromString(row);
        assertEquals(EmaxData.fromFarenheit(340), read.getCht(0), 0.01);
        assertEquals(EmaxData.fromFarenheit(185), read.getOilTemp(), 0.01);
        // Channels that were never set read back as INVALID_DATA, compared exactly.
        assertEquals(EmaxData.INVALID_DATA, read.getCht(1), 0);
        assertEquals(EmaxData.INVALID_DATA, read.getFuelFlow(), 0);
    }
}
