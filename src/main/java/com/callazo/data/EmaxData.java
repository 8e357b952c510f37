/*
 * Holds one engine-monitor sample as floats in internal units, with INVALID_DATA (32768) marking
 * any reading not received, and converts it to and from one comma-separated log row. The public
 * constructor sizes the per-cylinder, TIT, volt and amp arrays and fills them with the sentinel,
 * and setters then fill in readings. getHeader and toLogString must emit columns in the same
 * order, and fromString reads that order back, checking the field count against the profile and
 * converting each value with fromUnit. copy produces a detached snapshot, and interpolate blends
 * two samples of the same shape.
 */
package com.callazo.data;

import com.callazo.logging.CJLog;
import com.callazo.utility.Units.Unit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.callazo.utility.Units.Unit.FARENHEIT;
import static com.callazo.utility.Units.Unit.FOOT;
import static com.callazo.utility.Units.Unit.INHG;
import static com.callazo.utility.Units.Unit.KNOT;
import static com.callazo.utility.Units.Unit.PSI;
import static com.callazo.utility.Units.Unit.USGAL;
import static com.callazo.utility.Units.Unit.USGPH;

public class EmaxData {

    /**
     * Fixed columns besides the channel arrays: TIME, LAT, LON, PALT and DALT, seven engine
     * columns from OILT to USED, then DIN, DOUT and GPSALT; the optional GS column raises the
     * total to 16.
     */
    private static final int DATA_FIELD_CNT = 15;
    /**
     * BAD_CHAR and CHECKSUM_ERR share the value 0x04, so a test on either one matches the same
     * status bit.
     */
    public static final int BAD_CHAR = 0x04;
    public static final int CHECKSUM_ERR = 0x04;
    public static final int NO_DATA_RX = 0x02;
    public static final int RS232_INVALID = 0x01;
    /**
     * INFLIGHT is tested against status by isInFlight, and ALT_AIR_DOOR against din by
     * isAltAirDoorOpen.
     */
    public static final int INFLIGHT = 0x20;
    public static final int DEMO_MODE = 0x10;
    public static final int ALT_AIR_DOOR = 0x40;
    /**
     * Sentinel for a missing reading, 32768. It compares exactly against floats, so every check in
     * this class uses ==.
     */
    public static final int INVALID_DATA = 0x8000;
    public static final int DATA_TIMEOUT = 2000;
    public static final TimeUnit DATA_TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    public static float fromFarenheit(float fahrenheit) {
        return fromUnit(FARENHEIT, fahrenheit);
    }

    /**
     * Converts a raw log value into internal units with the unit's convertFrom, but passes the
     * sentinel through unchanged so that a missing reading stays missing.
     */
    static public float fromUnit(Unit unit, float val) {
        if(val == INVALID_DATA) return val;
        return unit.convertFrom(val);
    }

    /**
     * Log rows carry only the time of day, in UTC, so parsing a row yields a timestamp without its
     * calendar day.
     */
    final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Leaves every channel array null and marks the instance invalid, so methods that walk the
     * arrays cannot be used on it.
     */
    protected EmaxData() {
        valid = false;
    }

    /**
     * Each array is sized from its count and starts as the sentinel, and timestamp is the creation
     * time; for example, nCyls 4 gives four EGT slots and four CHT slots.
     */
    public EmaxData(EmaxSource emaxSource, EmaxProfile profile, int nTits, int nVolts, int nAmps, int nCyls, int runNumber) {
        this.emaxSource = emaxSource;
        this.profile = profile;
        cht = new float[nCyls];
        this.runNumber = runNumber;
        Arrays.fill(cht, INVALID_DATA);
        egt = new float[nCyls];
        Arrays.fill(egt, INVALID_DATA);
        tit = new float[nTits];
        Arrays.fill(tit, INVALID_DATA);
        volts = new float[nVolts];
        Arrays.fill(volts, INVALID_DATA);
        amps = new float[nAmps];
        Arrays.fill(amps, INVALID_DATA);
        timestamp = System.currentTimeMillis();
    }

    private int swid;

    //data taken directly from the probe:
    private float rpm = INVALID_DATA;
    private float mp = INVALID_DATA;
    private float oilPressure = INVALID_DATA;
    private float oilTemp = INVALID_DATA;
    private float fuelFlow = INVALID_DATA;
    private float fuelUsed = INVALID_DATA;
    private int sequence;
    private int runNumber = -1;
    private float oat = INVALID_DATA;
    private float[] egt;
    private float[] cht;
    private int status = 0;
    private int dataRate = 0;
    private int din = 0;
    private int dout = 0;
    private float[] tit;
    private float[] amps;
    private float[] volts;
    private EmaxSource emaxSource;
    private EmaxProfile profile;
    private float pressureAltitude = INVALID_DATA;
    private Location location;
    private long timestamp;
    /**
     * True for instances from the public constructor; setStatus can only turn it off.
     */
    private boolean valid = true;
    private FlightTime flightTime;
    private FlightPoint destination;
    private FlightPoint nextWpt;

    public int getSwid() {
        return swid;
    }

    public void setSwid(int swid){
        this.swid = swid;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public float getPressureAltitude() {
        return pressureAltitude;
    }

    public void setPressureAltitude(float pressureAltitude) {
        this.pressureAltitude = pressureAltitude;
    }

    /**
     * Ground speed comes from the attached location; without a location it is the sentinel.
     */
    public float getGroundSpeed() {
        return location != null ? location.getSpeed() : INVALID_DATA;
    }

    /**
     * Ground speed divided by fuel flow, reported only above a ground speed of 30; for example,
     * 120 over 10 gives 12, while a ground speed of 25 gives the sentinel. A fuel flow of exactly
     * 0 above that speed yields infinity.
     */
    public float getEconomy() {
        float groundSpeed = getGroundSpeed();
        return groundSpeed == INVALID_DATA || fuelFlow == INVALID_DATA || groundSpeed <= 30f ? INVALID_DATA : groundSpeed / fuelFlow;
    }

    /**
     * True when the profile's run number differs from this sample's or the profile reports a fuel
     * reset; always false without a profile.
     */
    public boolean runNumberChanged() {
        return profile != null && (profile.getRunNumber() != getRunNumber() || profile.isFuelReset());
    }

    public int getDataRate() {
        return dataRate;
    }

    public void setDataRate(int dataRate) {
        this.dataRate = dataRate;
    }

    public int getDin() {
        return din;
    }

    public boolean isAltAirDoorOpen(){
        return (din & ALT_AIR_DOOR) != 0;
    }

    public void setDin(int din) {
        this.din = din;
    }

    public int getDout() {
        return dout;
    }

    public void setDout(int dout) {
        this.dout = dout;
    }

    public EmaxProfile getProfile() {
        return profile;
    }

    public float getRpm() {
        return rpm;
    }

    /**
     * Channel indexes must be below the count given to the constructor, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getEgt(int cyl) {
        return egt[cyl];
    }

    public float getAmps(int bat) {
        return amps[bat];
    }

    public float getVolts(int bus) {
        return volts[bus];
    }

    public float getTit(int turbo) {
        return tit[turbo];
    }

    public float getCht(int cyl) {
        return cht[cyl];
    }

    public void setEgt(int cyl, float egtData) {
        egt[cyl] = egtData;
    }

    public void setVolts(int idx, float voltsData) {
        volts[idx] = voltsData;
    }

    public void setAmps(int idx, float ampsData) {
        amps[idx] = ampsData;
    }

    public void setTit(int cyl, float titData) {
        tit[cyl] = titData;
    }

    public void setCht(int cyl, float chtData) {
        cht[cyl] = chtData;
    }

    public void setRpm(float rpm) {
        this.rpm = rpm;
    }

    public float getMp() {
        return mp;
    }

    public void setMp(float mp) {
        this.mp = mp;
    }

    public float getOilPressure() {
        return oilPressure;
    }

    public void setOilPressure(float oilPressure) {
        this.oilPressure = oilPressure;
    }

    public float getOilTemp() {
        return oilTemp;
    }

    public void setOilTemp(float oilTemp) {
        this.oilTemp = oilTemp;
    }

    public float getFuelFlow() {
        return fuelFlow;
    }

    public void setFuelFlow(float fuelFlow) {
        this.fuelFlow = fuelFlow;
    }

    public float getFuelUsed() {
        return fuelUsed;
    }

    public void setFuelUsed(float fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public FlightTime getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(FlightTime flightTime) {
        this.flightTime = flightTime;
    }

    /**
     * Takes the lower of two fractions of maximum: RPM times manifold pressure over the type's
     * maxima, and fuel flow times the type's bfsc over its maximum power. For example, 2400 RPM at
     * 25 against maxima of 2700 and 30 gives about 0.74 for the first term. Returns 0 without a
     * profile.
     */
    public float getPower() {
        return profile == null ? 0f : Math.min(rpm * mp / profile.getType().getMaxrpm() / profile.getType().getMaxmp(), fuelFlow * profile.getType().getBfsc() / profile.getType().getMaxpower());
    }

    public void setOat(float oat) {
        this.oat = oat;
    }

    public float getOat() {
        return oat;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        // Once NO_DATA_RX is seen the sample stays invalid, because clearing the bit later does
        // not restore valid.
        if ((status & NO_DATA_RX) != 0)
            valid = false;
    }

    /**
     * Builds the column names in the same order that toLogString writes the values, so the two
     * methods must change together.
     */
    public String getHeader() {

        final StringBuilder stringBuilder = new StringBuilder(256);

        stringBuilder.append("\"TIME\",\"LAT\",\"LON\",\"PALT\",\"DALT\"");
        for (int i = 1; i != egt.length + 1; ++i)
            stringBuilder.append(",\"E").append(i).append("\"");
        for (int i = 1; i != cht.length + 1; ++i)
            stringBuilder.append(",\"C").append(i).append("\"");
        stringBuilder.append(",\"OILT\",\"OILP\",\"RPM\",\"OAT\",\"MAP\",\"FF\",\"USED\"");

        // Every amp channel except the last is numbered, and the last is named AMPB, so two
        // channels give AMP1 and AMPB.
        if (amps.length != 0) {
            for (int i = 0; i != amps.length - 1; ++i) {
                stringBuilder.append(",\"AMP").append(i + 1).append("\"");
            }
            stringBuilder.append(",\"AMPB\"");
        }

        // The first two buses are MBUS and EBUS, and further buses are numbered from 3; for
        // example, three channels give MBUS, EBUS and BUS3.
        if (volts.length != 0) {
            stringBuilder.append(",\"MBUS\"");
            if (volts.length > 1) {
                stringBuilder.append(",\"EBUS\"");
                for (int i = 3; i != volts.length + 1; ++i) {
                    stringBuilder.append(",\"BUS").append(i).append("\"");
                }
            }
        }

        if (tit.length != 0) {
            // A single TIT is left unnumbered, while two give TIT1 and TIT2.
            if (tit.length == 1) {
                stringBuilder.append(",\"TIT\"");
            } else for (int i = 1; i != tit.length + 1; ++i) {
                stringBuilder.append(",\"TIT").append(i).append("\"");
            }
        }

        stringBuilder.append(",\"DIN\",\"DOUT\",\"GPSALT\",\"GS\"");

        return stringBuilder.toString();
    }

    /**
     * Writes the low eight bits in quotes, most significant first, by shifting the value left and
     * testing bit 0x80 on each round; for example, 0x41 gives "01000001". Higher bits are dropped.
     */
    private static StringBuilder toBinary(StringBuilder stringBuilder, int val) {
        stringBuilder.append('"');
        for (int i = 8; i-- != 0; val = val << 1)
            if ((val & 0x80) != 0)
                stringBuilder.append('1');
            else
                stringBuilder.append('0');
        stringBuilder.append('"');
        return stringBuilder;
    }

    /**
     * Rounded linear estimate from pressure altitude and OAT, or the sentinel if either is
     * missing. At an OAT of 15 the constant terms cancel, so a pressure altitude of 5000 gives
     * 6200.
     */
    public float getDensityAltitude() {
        return oat == INVALID_DATA || pressureAltitude == INVALID_DATA ? INVALID_DATA : Math.round(pressureAltitude * 1.24 + 36.21 * oat - 543.15);
    }

    /**
     * Appends the value converted out of internal units and rounded to a whole number, or * for
     * the sentinel, and always follows it with a comma; a null unit skips conversion. For example,
     * 1350.6 becomes "1351,".
     */
    private void intFormat(float val, StringBuilder stringBuilder, Unit unit) {
        if (val == INVALID_DATA) stringBuilder.append("*,");
        else {

            if (unit != null)
                val = unit.convertTo(val);

            stringBuilder.append(Math.round(val)).append(',');
        }
    }

    /**
     * Same as intFormat but keeps two decimals under a US locale, so the decimal separator is
     * always a dot.
     */
    private void floatFormat(float val, StringBuilder stringBuilder, Unit unit) {
        if (val == INVALID_DATA) stringBuilder.append("*,");
        else {

            if (unit != null)
                val = unit.convertTo(val);

            stringBuilder.append(String.format(Locale.US, "%.2f", val)).append(',');
        }
    }

    /**
     * Reverses the * marker. The trim is needed because toLogString puts a space before the first
     * field of each group.
     */
    private float getVal(String string) {
        string = string.trim();
        if (string.equals("*"))
            return INVALID_DATA;
        else
            return Float.parseFloat(string);
    }

    /**
     * Columns follow getHeader. The spaces between groups only aid reading, and fromString trims
     * them away.
     */
    public String toLogString() {

        final StringBuilder stringBuilder = new StringBuilder(256);

        stringBuilder.append(timeFormat.format(new Date(timestamp))).append(',');
        // Without a location, the zero placeholders parse back as 0, so fromString creates no
        // location from them.
        if (location != null)
            stringBuilder.append(String.format(Locale.US, "%.4f", location.getLatitude())).append(',').append(String.format(Locale.US, "%.4f", location.getLongitude())).append(',');
        else {
            stringBuilder.append("-0.0000,-0.0000,");
        }

        // When pressure altitude is missing, both altitude columns get -16000 instead of *.
        if (pressureAltitude == INVALID_DATA) {
            stringBuilder.append("-16000,-16000,");
        } else {
            intFormat(pressureAltitude, stringBuilder, FOOT);
            intFormat(getDensityAltitude(), stringBuilder, FOOT);
        }

        stringBuilder.append(' ');
        for (int i = 0; i != egt.length; ++i)
            intFormat(egt[i], stringBuilder, FARENHEIT);
        stringBuilder.append(' ');
        for (int i = 0; i != cht.length; ++i)
            intFormat(cht[i], stringBuilder, FARENHEIT);
        stringBuilder.append(' ');
        intFormat(oilTemp, stringBuilder, FARENHEIT);
        intFormat(oilPressure, stringBuilder, PSI);
        intFormat(rpm, stringBuilder, null);
        intFormat(oat, stringBuilder, null);
        stringBuilder.append(' ');
        floatFormat(mp, stringBuilder, INHG);
        floatFormat(fuelFlow, stringBuilder, USGPH);
        floatFormat(fuelUsed, stringBuilder, USGAL);
        stringBuilder.append(' ');

        for (int i = 0; i != amps.length; ++i)
            floatFormat(amps[i], stringBuilder, null);

        for (int i = 0; i != volts.length; ++i)
            floatFormat(volts[i], stringBuilder, null);

        for (int i = 0; i != tit.length; ++i)
            intFormat(tit[i], stringBuilder, FARENHEIT);
        stringBuilder.append(' ');

        // The second binary column, which sits under the DOUT header, is filled from status, and
        // fromString reads it back into status.
        toBinary(stringBuilder, din).append(',');
        toBinary(stringBuilder, status).append(',');
        intFormat(getGpsAltitude(), stringBuilder, FOOT);
        intFormat(getGroundSpeed(), stringBuilder, KNOT);

        // Drops the comma that the last intFormat call appended.
        return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
    }

    public float[] getChts() {
        return cht;
    }

    public float[] getEgts() {
        return egt;
    }

    public float[] getTits() {
        return tit;
    }

    public int getRunNumber() {
        return runNumber;
    }

    /**
     * Returns the sentinel without a location, otherwise the location's altitude.
     */
    public float getGpsAltitude() {
        final float altitude;
        if (location == null)
            altitude = INVALID_DATA;
        else {
            altitude = location.getAltitude();
            if (altitude == INVALID_DATA) {
                return INVALID_DATA;
            }
        }
        return altitude;
    }

    /**
     * Parses a row in toLogString's layout and overwrites this sample's fields. Values go back to
     * internal units through fromUnit, except RPM, OAT, amps and volts, which are kept as written.
     * Throws IllegalArgumentException on a wrong field count or a bad time, and
     * NumberFormatException, a subclass of it, on a bad number.
     */
    public void fromString(String string) throws IllegalArgumentException {
        String[] fields = string.split(",");
        int index = 0;
        // The expected count comes from the profile's cylinder and TIT counts, so profile must be
        // set, while the loops below read the array lengths. The last field, SPD, which
        // toLogString writes and the demo data leaves out, may be missing.
        int channels = profile.getNCyls() * 2 + profile.getTitCnt() + volts.length + amps.length;
        // For example, 4 cylinders, 1 TIT, 2 buses and 1 amp give 12 channels, so rows of 27 or 28
        // fields are accepted.
        if (fields.length < DATA_FIELD_CNT + channels || fields.length > DATA_FIELD_CNT + 1 + channels)
            throw new IllegalArgumentException("Invalid number of fields");
        try {
            timestamp = timeFormat.parse(fields[index++]).getTime();
        } catch (ParseException e) {
            CJLog.logMsg("Invalid time format: %s", fields[index - 1]);
            throw new IllegalArgumentException("Invalid time format: " + fields[index - 1]);
        }

        float locationLatitude = Float.parseFloat(fields[index++]);
        float locationLongitude = Float.parseFloat(fields[index++]);
        // If either coordinate is 0, including -0.0, location is left as it was rather than a new
        // one being created.
        if (locationLatitude != 0f && locationLongitude != 0f) {
            location = new Location("Emaxdata");
            location.setLatitude(locationLatitude);
            location.setLongitude(locationLongitude);
        }

        pressureAltitude = fromUnit(FOOT, getVal(fields[index++]));
        index++; // ignore DALT
        for (int i = 0; i != egt.length; ++i)
            egt[i] = fromUnit(FARENHEIT, getVal(fields[index++]));
        for (int i = 0; i != cht.length; ++i)
            cht[i] = fromUnit(FARENHEIT, getVal(fields[index++]));
        oilTemp = fromUnit(FARENHEIT, getVal(fields[index++]));
        oilPressure = fromUnit(PSI, getVal(fields[index++]));
        rpm = getVal(fields[index++]);
        oat = getVal(fields[index++]);
        mp = fromUnit(INHG, getVal(fields[index++]));
        fuelFlow = fromUnit(USGPH, getVal(fields[index++]));
        fuelUsed = fromUnit(USGAL, getVal(fields[index++]));

        for (int i = 0; i != amps.length; ++i)
            amps[i] = getVal(fields[index++]);
        for (int i = 0; i != volts.length; ++i)
            volts[i] = getVal(fields[index++]);
        for (int i = 0; i != tit.length; ++i)
            tit[i] = fromUnit(FARENHEIT, getVal(fields[index++]));

        // toBinary writes these fields in quotes; getQuotedBinary strips the quotes and parses the
        // rest in base 2.
        din = getQuotedBinary(fields[index++]);
        status = getQuotedBinary(fields[index++]);

        // GPS altitude is read only when a location exists, since the location is the only place
        // to hold it.
        if (location != null) location.setAltitude(fromUnit(FOOT, getVal(fields[index++])));

        // ignore SPD
    }

    private int getQuotedBinary(String string) {
        return Integer.parseInt(string.replace("\"", "").trim(), 2);
    }

    /**
     * The copy gets new arrays filled element by element, but location, profile, source and flight
     * time are shared references. Its timestamp is the copy's creation time, and its destination
     * and next waypoint are left null.
     */
    public EmaxData copy() {
        EmaxData ret = new EmaxData(emaxSource, profile, tit.length, volts.length, amps.length, cht.length, runNumber);

        ret.sequence = sequence;
        ret.rpm = rpm;
        ret.mp = mp;
        ret.oilPressure = oilPressure;
        ret.oilTemp = oilTemp;
        ret.fuelFlow = fuelFlow;
        ret.fuelUsed = fuelUsed;
        ret.swid = swid;
        ret.runNumber = runNumber;
        ret.oat = oat;
        ret.status = status;
        ret.dataRate = dataRate;
        ret.din = din;
        ret.dout = dout;
        ret.location = location;
        ret.pressureAltitude = pressureAltitude;
        ret.profile = profile;
        ret.valid = valid;
        ret.flightTime = flightTime;

        System.arraycopy(cht, 0, ret.cht, 0, cht.length);
        System.arraycopy(egt, 0, ret.egt, 0, egt.length);
        System.arraycopy(amps, 0, ret.amps, 0, amps.length);
        System.arraycopy(volts, 0, ret.volts, 0, volts.length);
        System.arraycopy(tit, 0, ret.tit, 0, tit.length);

        return ret;
    }

    /**
     * Blends in place over the length of current, so newData must be at least as long.
     */
    private static void interpolate(float[] current, float[] newData, float factor) {
        for (int i = 0; i != current.length; ++i)
            current[i] = current[i] * (1f - factor) + newData[i] * factor;
    }

    /**
     * Linear blend toward newData, where factor 0 keeps this sample and 1 takes newData; for
     * example, RPM 2400 and 2500 with factor 0.25 gives 2425. Sentinel values are blended like
     * ordinary numbers.
     */
    public void interpolate(EmaxData newData, float factor) {
        final float invFactor = 1f - factor;

        // not interpolated:
        // din
        // dout
        // location
        // timestamp

        rpm = rpm * invFactor + newData.rpm * factor;
        mp = mp * invFactor + newData.mp * factor;
        oilPressure = oilPressure * invFactor + newData.oilPressure * factor;
        oilTemp = oilTemp * invFactor + newData.oilTemp * factor;
        fuelFlow = fuelFlow * invFactor + newData.fuelFlow * factor;
        fuelUsed = fuelUsed * invFactor + newData.fuelUsed * factor;
        oat = oat * invFactor + newData.oat * factor;
        pressureAltitude = pressureAltitude * invFactor + newData.pressureAltitude * factor;

        interpolate(cht, newData.cht, factor);
        interpolate(egt, newData.egt, factor);
        interpolate(volts, newData.volts, factor);
        interpolate(amps, newData.amps, factor);
        interpolate(tit, newData.tit, factor);
    }

    public boolean isValid() {
        return valid;
    }

    public void setProfile(EmaxProfile profile) {
        this.profile = profile;
    }

    public EmaxSource getEmaxSource() {
        return emaxSource;
    }

    public boolean isInFlight() {
        return (status & INFLIGHT) != 0;
    }

    public FlightPoint getDestination() {
        return destination;
    }

    /**
     * Fuel left on arrival: the profile's remaining fuel minus the time to destination (distance
     * over ground speed) times fuel flow. For example, 40 remaining with the destination 100 away
     * at a ground speed of 100 and a flow of 10 gives 30. Returns the sentinel without a profile,
     * a destination or a ground speed.
     */
    public float getFuelAtDestination() {

        final float remaining;
        if (profile != null && destination != null) {
            final float groundSpeed = getGroundSpeed();
            if (groundSpeed == INVALID_DATA) {
                remaining = INVALID_DATA;
            } else {
                remaining = profile.getRemaining() - destination.getDistance() / groundSpeed * fuelFlow;
            }
        } else {
            remaining = INVALID_DATA;
        }
        return remaining;
    }

    public void setDestination(FlightPoint destination) {
        this.destination = destination;
    }

    public FlightPoint getNextWpt() {
        return nextWpt;
    }

    public void setNextWpt(FlightPoint nextWpt) {
        this.nextWpt = nextWpt;
    }
}
