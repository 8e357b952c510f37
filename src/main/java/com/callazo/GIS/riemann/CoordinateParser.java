package com.callazo.GIS.riemann;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for parsing coordinates into useful formats
 */
@SuppressWarnings({"WeakerAccess", "unused", "SimplifiableIfStatement", "SameParameterValue"})
public class CoordinateParser {

    /*
     * Coordinates may be given either as plain decimals or in degree/minute/second
     * form, with a direction letter giving the sign.
     * Groups of a single DMS value:
     *
     * Group   Regex                        Description
     * 1       (\d{1,3})                    Degrees, one to three digits.
     * 2       ([0-6]?\d)                   Minutes, one or two digits.
     * 3       ([0-6]?\d(?:[,.]\d+)?)       Optional seconds, with optional decimal part.
     *
     * In DMS_COORD, group 4 is the direction of the first coordinate,
     * groups 5 to 7 the second DMS value and group 8 its direction.
     */
    private static final String DMS;
    private static final Pattern DMS_SINGLE;
    private static final Pattern DMS_COORD;
    // Direction letters that give a positive sign. O counts with E as east; S and W give -1.
    private static final String POSITIVE = "NEO";
    // Tried in this order, and the first separator that splits the text into exactly two parts is
    // used.
    private static final String[] delims = {",", ";", "/", "\t", " "}; // a bunch of possible separators
    private static final String TAG = CoordinateParser.class.getSimpleName();

    static {
        DMS = "\\s*"                                                    // Arbitrary whitespace
              + "(\\d{1,3})"                                            // degrees, group 1, one to three digits
              + "\\s*[\u00B0d ]\\s*" +                                  // symbol:   °, d, or space
              "([0-6]?\\d)"                                             // minutes, group 2
              + "\\s*['m ]\\s*" +                                       // symbol:   ', m or space
              "(?:([0-6]?\\d(?:[,.]\\d+)?)"                             // optional seconds, group 3
              + "\\s*(?:\"|''|s)?)?"                                    // seconds symbol: ", '' or s
              + "\\s*";                                                 // ending spaces

        // Case-insensitive so the d, m and s unit symbols and direction letters match in either
        // case.
        DMS_SINGLE = Pattern.compile("^" + DMS + "$", Pattern.CASE_INSENSITIVE);

        DMS_COORD = Pattern.compile("^" + DMS +                         // first coordinate
                                    "([NSEOW])"  +                      // direction, group 4
                                    "[ ,;/]?\\s*" +                     // delimiter
                                    DMS +                               // second coordinate
                                    "([NSEOW])" + "$", Pattern.CASE_INSENSITIVE); // direction, group 8

    }

    // Throwing here also blocks creation through reflection; all members are static.
    private CoordinateParser() {
        throw new UnsupportedOperationException("Can't initialize class");
    }

    /**
     * Generate an Location object from two string values.
     * @param latitude coordinate value
     * @param longitude other coordinate value
     * @return Location object, with lat/lon assigned accordingly
     * @throws IllegalArgumentException thrown if values are out of range
     */
    @SuppressWarnings("RedundantThrows")
    public static Location parseLatLng(String latitude, String longitude)
            throws  IllegalArgumentException {
        if (latitude == null || longitude == null || longitude.isEmpty() | latitude.isEmpty()) throw new IllegalArgumentException("Empty string");

        float lat, lng;
        // If either value fails as a plain decimal, both are reparsed as DMS. Latitude accepts
        // only N/S letters and longitude only E/O/W.
        try { // see if they're simple decimals first
            lat = Float.parseFloat(latitude);
            lng = Float.parseFloat(longitude);
        } catch (NumberFormatException e) { // otherwise try to parse as DMS values
            lat = parseDMS(latitude, true);
            lng = parseDMS(longitude, false);
        }
        return validateAndRound(lat, lng);
    }

    // Bounds are inclusive, so exactly 90 and 180, positive or negative, are accepted.
    private static boolean inRange(float lat, float lon) {
        return (lat <= 90 && lat >= -90) && (lon <= 180 && lon >= -180);
    }

    // Only N and S mark a latitude; E, O and W all count as longitude.
    private static boolean isLat(String direction) {
        direction = direction.toUpperCase();
        return (direction.equals("N") || direction.equals("S"));
    }

    /**
     * Translate a character direction to positive or negative value
     * @param direction Coordinate direction
     * @return positive or negative sign integer, for setting coordinate polarity.
     */
    private static int coordSign(String direction) {
        return (POSITIVE.contains(direction.toUpperCase())) ? 1 : -1;
    }

    /**
     * Parse both coordinates at once
     * @param coordinates string containing coordinates
     * @return Location object with both coords set.
     * @throws IllegalArgumentException thrown if DMS values are out of range
     */
    public static Location parseVerbatimCoordinates(String coordinates)
            throws IllegalArgumentException {
        // check if empty or null
        if (coordinates == null || coordinates.isEmpty()) throw new IllegalArgumentException("Empty string");

        // The pattern is anchored, so the whole string must match. Both values need a direction
        // letter.
        Matcher m = DMS_COORD.matcher(coordinates);
        float c1,c2;
        if (m.find()) {
            // Check for N/S dir, N = pos, S = neg
            String dir1 = m.group(4);
            String dir2 = m.group(8);

            // Use input groups to get coordinates
            c1 = coordFromMatcher(m,1,2,3, dir1);
            c2 = coordFromMatcher(m,5,6,7, dir2);

            // Set values by latitude or longitude by direction
            if (isLat(dir1) && !isLat(dir2)) {
                return validateAndRound(c1, c2);
            } else if (!isLat(dir1) && isLat(dir2)) {
                return validateAndRound(c2, c1);
            } else { // direction coords are invalid for lat/lon (both latitude or longitude)
                throw new IllegalArgumentException("Invalid values");
            }
        } else {
            // Inputs of four characters or fewer are rejected without trying the separators.
            if (coordinates.length() > 4) {
                for (String delim : delims) {
                    String[] latlon = coordinates.split(delim);
                    if (latlon.length == 2) {
                        return parseLatLng(latlon[0],latlon[1]);
                    }
                }
            }
            throw new IllegalArgumentException("Invalid format");
        }
    }

    // If the latitude is outside ±90 but the longitude would fit as a latitude, the pair is
    // swapped. For example (151.2, -33.8) becomes lat -33.8, lon 151.2.
    private static Location validateAndRound(float lat, float lon) {
        if (inRange(lat, lon)) {
            Location l = new Location(TAG);
            l.setLatitude(lat);
            l.setLongitude(lon);
            return l;
        } else if ((lat > 90 || lat < -90) && (lon >= -90 && lon <= 90)) {
            // values appear to be swapped
            Location l = new Location(TAG);
            l.setLatitude(lon);
            l.setLongitude(lat);
            return l;
        }
        throw new IllegalArgumentException("Values out of range");
    }

    /**
     * Parse a degree/minute/second coordinate.
     * @param coord degree/min/sec coordinate to convert
     * @param lat if the value is a latitude instead of longitude.
     * @return coordinate value.
     * @throws IllegalArgumentException if the value is unparseable.
     */
    protected static float parseDMS(String coord, boolean lat) {
        // A direction letter from the other axis is not stripped, so the DMS match then fails.
        final String DIRS = (lat) ? "NS" : "EOW"; // for checking direction
        String s = coord.trim().toUpperCase();

        // Three characters or fewer can never hold both degrees and minutes.
        if (s.length() > 3) {
            char dir = 'N'; // defaults to a positive sign
            // A leading letter is checked before a trailing one. Without either letter, the value
            // stays positive.
            if (DIRS.contains(String.valueOf(s.charAt(0)))) {
                dir = s.charAt(0);
                s = s.substring(1);
            } else if (DIRS.contains(String.valueOf(s.charAt(s.length() - 1)))) {
                dir = s.charAt(s.length() - 1);
                s = s.substring(0, s.length() - 1);
            } // else assume north/east by default

            Matcher m = DMS_SINGLE.matcher(s);
            if (m.find()) {
                return coordFromMatcher(m, 1, 2, 3, String.valueOf(dir));
            }
        }

        throw new IllegalArgumentException();
    }

    private static float coordFromMatcher(Matcher m, int idx1, int idx2, int idx3, String sign) {
        String seconds = m.group(idx3); // optional, may use a decimal comma
        return  coordSign(sign) * dmsToDecimal(Float.parseFloat(m.group(idx1)),  // degrees
                Float.parseFloat(m.group(idx2)),  // minutes
                seconds == null ? 0f : Float.parseFloat(seconds.replace(',', '.'))); // seconds
    }

    private static float dmsToDecimal(float degree, float minutes, float seconds) {
        // Example: 10° 30' 36" gives 10 + 0.5 + 0.01 = 10.51.
        return degree + (minutes / 60f) + (seconds / 3600f);
    }
}
