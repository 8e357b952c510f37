/*
 * Converts float measurements between units of the same physical category and formats angles and
 * compass directions as text. Each Unit holds a ratio to its category's base unit (the unit whose
 * ratio is 1.0). convertFrom turns a value into the base unit and convertTo turns a base value
 * back, so convert chains the source's convertFrom into the target's convertTo. Lookups by label
 * go through a shared lower-cased map that a static block fills once when the class loads.
 */
package com.callazo.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Units {
    /**
     * Parallel to cardinals: index i stands for i*45 degrees, and both arrays end with a second
     * north so that a heading rounding up to 360 still finds an entry.
     */
    private static String[] cardinalFull = {"NORTH", "NORTHEAST", "EAST", "SOUTHEAST", "SOUTH", "SOUTHWEST", "WEST", "NORTHWEST", "NORTH"};
    private static String[] cardinals = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};

    /**
     * The Fahrenheit, Kelvin and angle-format constants override the default ratio arithmetic with
     * their own bodies.
     */
    public enum Unit implements Conversion {
        IDENTITY("", 1.0f, Category.NONE),
        PERCENT("%", 0.01f, Category.NONE),
        LITER("liter", 1.0f, Category.VOLUME),
        LITRE("litre", 1.0f, Category.VOLUME),
        USGAL("usgal", 3.7854118f, Category.VOLUME),
        IMPGAL("impgal", 4.54609f, Category.VOLUME),
        METER("m", 1.0f, Category.DISTANCE),
        MM("mm", 0.001f, Category.DISTANCE),
        INCH("in", 0.0254f, Category.DISTANCE),
        FOOT("ft", 0.3048f, Category.DISTANCE),
        KM("km", 1000.0f, Category.DISTANCE),
        MILE("mile", 1609.344f, Category.DISTANCE),
        SM("sm", 1609.344f, Category.DISTANCE),
        NM("nm", 1852.0f, Category.DISTANCE),
        KG("kg", 1.0f, Category.MASS),
        LB("lb", 0.45359236f, Category.MASS),
        MPS("m/s", 1.0f, Category.SPEED),
        FPS("ft/s", 0.3048f, Category.SPEED),
        FPM("fpm", 0.00508f, Category.SPEED),
        FPMIN("ft/min", 0.00508f, Category.SPEED),
        MPH("mph", 0.44704f, Category.SPEED),
        KMH("km/h", 1.0f / 3.6f, Category.SPEED),
        KNOT("kn", 0.5144445f, Category.SPEED),
        KPH("kph", 1.0f / 3.6f, Category.SPEED),
        SECS("sec", 1.0f, Category.TIME),
        MINS("min", 60.0f, Category.TIME),
        HRS("hr", 3600.0f, Category.TIME),
        DEGREE("\u00B0", 1.0f, Category.ANGLE),
        RADIAN("rad", (float) (180.0 / Math.PI), Category.ANGLE),
        DEGREE_WORD("deg", 1.0f, Category.ANGLE),
        DEGMIN("dm.m", 1.0f, Category.ANGLE) {
            @Override
            public String toString(float value) {
                float abs = Math.abs(value);
                int deg = (int) Math.floor(abs);
                float min = (abs - deg) * 60;
                String sign = "";

                // The sign goes in front, so it shows when the whole degrees are 0.
                if (value < 0) {
                    sign = "-";
                }

                return String.format(Locale.US, "%s%d\u00B0%.2f'", sign, deg, min);
            }
        },
        DEGMINSEC("dms", 1.0f, Category.ANGLE) {
            @Override
            public String toString(float value) {
                float abs = Math.abs(value);
                int deg = (int) Math.floor(abs);
                float min = (abs - deg) * 60;
                int minWhole = (int) Math.floor(min);
                int sec = Math.round((min - minWhole) * 60);
                String sign = "";

                if (value < 0) {
                    sign = "-";
                }

                return String.format(Locale.US, "%s%d\u00B0%d'%d\"", sign, deg, minWhole, sec);
            }
        },
        CELSIUS("\u00B0C", 1.0f, Category.TEMPERATURE),
        FARENHEIT("\u00B0F", 1.0f, Category.TEMPERATURE) {
            @Override
            public float convertFrom(float value) {
                return (value - 32) * 5 / 9;
            }

            @Override
            public float convertTo(float value) {
                return ((value * 9) / 5) + 32;
            }
        },
        KELVIN("\u00B0K", 1.0f, Category.TEMPERATURE) {
            @Override
            public float convertFrom(float value) {
                return value - 273.15f;
            }

            @Override
            public float convertTo(float value) {
                return value + 273.15f;
            }
        },
        LPS("l/s", 1.0f, Category.FLOW),
        LPH("l/h", 1 / 3600.0f, Category.FLOW),
        USGPH("gph", 0.0010515032f, Category.FLOW),
        IMPGPH("gph", 0.0012628029f, Category.FLOW),
        WATT("W", 1.0f, Category.POWER),
        KILOWATT("kW", 1000f, Category.POWER),
        HP("hp", 735.5f, Category.POWER),
        MPL("m/l", 1, Category.ECONOMY),
        NMPG("nm/usgal", 489.24664f, Category.ECONOMY),
        KMPL("km/l", 1000f, Category.ECONOMY),
        AMPS("A", 1f, Category.CURRENT),
        MILLIAMPS("mA", 0.001f, Category.CURRENT),
        VOLTS("V", 1.0f, Category.VOLTAGE),
        MILLIVOLTS("mV", 0.001f, Category.VOLTAGE),
        PASCAL("Pa", 1.0f, Category.PRESSURE),
        HPA("hPa", 100f, Category.PRESSURE),
        KPA("kPa", 1000f, Category.PRESSURE),
        INHG("inHg", 3386.39f, Category.PRESSURE),
        PSI("psi", 6894.76f, Category.PRESSURE)
        ;

        String label;
        /**
         * Number of base units in one of this unit, e.g. KM is 1000 so 2 km becomes 2000 m.
         */
        float ratio;
        Category category;

        private Unit(String label, float ratio, Category category) {
            this.label = label;
            this.ratio = ratio;
            this.category = category;
        }

        @Override
        public float getRatio() {
            return ratio;
        }

        @Override
        public String getLabel() {
            return label;
        }

        public Category getCategory() {
            return category;
        }

        /**
         * Multiplies into the base unit, e.g. FOOT turns 10 ft into 3.048 m.
         */
        @Override
        public float convertFrom(float value) {
            return ratio * value;
        }

        /**
         * Divides back out of the base unit, e.g. 3.048 m in FOOT gives 10.
         */
        @Override
        public float convertTo(float value) {
            return value / ratio;
        }

        @Override
        public String toString(float value) {
            // The argument is in the base unit and is converted before formatting, e.g. 3.25 m
            // shown as FOOT is 10.66, which prints as "11".
            float convertTo = convertTo(value);
            // Values strictly between -10 and 10 keep one decimal place and all others are rounded
            // to whole numbers.
            if (convertTo < 10 && convertTo > -10) {
                return String.format(Locale.US, "%.1f", convertTo);
            } else {
                return String.format(Locale.US, "%.0f", convertTo);
            }
        }

        /**
         * The text is read in this unit and returned in the base unit; text that does not parse
         * yields 0, and a null string throws because parseFloat rejects null with a
         * NullPointerException.
         */
        public float fromString(String s) {
            float value;
            try {
                value = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                return 0.0f;
            }

            return convertFrom(value);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Only units with the same category can be converted into each other by convert.
     */
    enum Category {
        NONE, MASS, VOLUME, SPEED, DISTANCE, TIME, ANGLE, TEMPERATURE, FLOW, POWER, ECONOMY, VOLTAGE, CURRENT, PRESSURE
    }

    /**
     * Labels are not unique: USGPH and IMPGPH both use "gph", so the constant declared later
     * overwrites the earlier one and "gph" resolves to IMPGPH.
     */
    static Map<String, Unit> unitMap = new HashMap<String, Unit>();

    static {
        Unit[] units = Unit.values();
        for (Unit u : units) {
            // keys are lower case so that getUnit can match them case-insensitively
            unitMap.put(u.getLabel().toLowerCase(), u);
        }
    }

    public static Unit getUnit(String label) {
        label = label.toLowerCase();

        Unit u = unitMap.get(label);
        // A failed lookup retries once without a trailing "s" to accept plurals, e.g. "lbs"
        // becomes "lb" and "HRS" becomes "hr".
        if (u == null && label.endsWith("s")) {
            u = unitMap.get(label.substring(0, label.length() - 1));
        }

        if (u == null) {
            throw new IllegalArgumentException("No unit with label " + label);
        }

        return u;
    }

    /**
     * Goes through the base unit with each unit's own conversion, so the Fahrenheit and Kelvin
     * offsets apply.
     */
    public static float convert(float val, String from, String to) {
        Unit src = getUnit(from);
        Unit dst = getUnit(to);

        // Mixing categories would apply ratios with different bases, so it is refused before any
        // arithmetic, e.g. "kg" to "m" throws.
        if (src.getCategory() != dst.getCategory()) {
            throw new IllegalArgumentException("Incompatible units: " + from + "/" + to);
        }

        // Example: 1 kn gives 0.5144445 m/s, and dividing by 0.00508 gives about 101.27 fpm.
        return dst.convertTo(src.convertFrom(val));
    }

    /**
     * Treats val as already in the base unit of the target's category.
     */
    public static float convertTo(float val, String to) {
        Unit dst = getUnit(to);
        return dst.convertTo(val);
    }

    /**
     * Returns the value in the base unit of the source's category.
     */
    public static float convertFrom(float val, String from) {
        Unit src = getUnit(from);
        return src.convertFrom(val);
    }

    public static String degreesToCardinal(float degrees) {
        // Java's % keeps the sign of the dividend, so -90 stays -90 here and the next step lifts
        // it to 270.
        degrees = degrees % 360;
        if (degrees < 0) {
            degrees = degrees + 360;
        }
        // Each sector spans 45 degrees centred on its point: 350 gives 7.78 and rounds to 8, the
        // trailing "N"; 270 gives 6, "W".
        int card = Math.round(degrees / 45);
        return cardinals[card];
    }

    public static int cardinalToDegrees(String card) {
        // Abbreviations and full names match without regard to case; the first hit wins, so north
        // returns 0 and never 360.
        for (int index = 0; index != cardinals.length; index++) {
            if (cardinals[index].equalsIgnoreCase(card) || cardinalFull[index].equalsIgnoreCase(card)) {
                return index * 45;
            }
        }

        // Input that matches neither array, including null, falls through to -1.
        return -1;
    }

    public static void main(String[] args) {
        // "lbs" is found only through the plural-stripping fallback in getUnit.
        float weight = convert(100, "lbs", "kg");
        System.out.println("100 lbs = " + weight + "kg");

        float vs = convert(1, "kn", "fpm");
        System.out.println("1 knot = " + vs + "fpm");

        vs = convert(1, "m/s", "fpm");
        System.out.println("1 m/s = " + vs + "fpm");
    }
}
