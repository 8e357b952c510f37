package com.callazo.GIS.riemann;

/*
 * Great Circle Distance and Bearing between two (lat, lon) points on the
 * ellipsoid, computed iteratively. Angles are in radians.
 */
@SuppressWarnings({"PointlessArithmeticExpression", "SameParameterValue"})
public class GreatCircle {
    // Tolerance in radians for the identical-point and equator tests.
    static final double LEPS = 1e-10;
    // Distances come out in the same units as this axis length.
    public static final double axis = 6378137.0;
    public static final double flattening = 0.00335281066474;

    public static final int DISTANCE = 0;
    public static final int BEARING = 1;

    public static double[] getDistanceBearing(LatLong tp1, LatLong tp2) {
        return getDistanceBearing(tp1.latitude, tp1.longtitude, tp2.latitude, tp2.longtitude);
    }

    /**
     *
     * @param lat1 latitude of the starting point
     * @param lon1 longitude of the starting point
     * @param lat2 latitude of the ending point
     * @param lon2 longitude of the ending point
     * @return an array of two values with [DISTANCE, BEARING]
     */
    public static double[] getDistanceBearing(
            double lat1, double lon1, double lat2, double lon2) {
        double result[] = new double[2];

        result[DISTANCE] = 0.0;
        result[BEARING] = 0.0;

        // identical points
        if (Math.abs(lon1 - lon2) <= LEPS && Math.abs(lat1 - lat2) <= LEPS) {
            // Identical points give distance 0 and bearing 0.
            return result;
        }

        // both points on the equator
        if (Math.abs(lat1) <= LEPS && Math.abs(lat2) <= LEPS) {
            // On the equator the bearing is east or west, in radians like the general case.
            result[DISTANCE] = Math.min(Math.abs(lon1 - lon2), 2 * Math.PI - Math.abs(lon1 - lon2)) * axis;
            result[BEARING] = Math.PI / 2;
            // A longitude gap over π is measured the other way round, so the east/west direction
            // flips.
            if (Math.abs(lon1 - lon2) > Math.PI) {
                if (lon1 < lon2) {
                    result[BEARING] = Math.PI * 1.5;
                }
            } else if (lon1 > lon2) {
                result[BEARING] = Math.PI * 1.5;
            }
            return result;
        }

        // reduced latitudes
        double tu1 = 0.99664718933526 * Math.sin(lat1) / Math.cos(lat1);
        double tu2 = 0.99664718933526 * Math.sin(lat2) / Math.cos(lat2);
        double cu1 = 1.0 / Math.sqrt(tu1 * tu1 + 1.0);
        double cu2 = 1.0 / Math.sqrt(tu2 * tu2 + 1.0);
        double su1 = cu1 * tu1;
        double s = cu1 * cu2;
        double baz = s * tu2;
        double faz = baz * tu1;

        // x is Delta-lambda; converge to the correct longitude difference.
        double x = lon2 - lon1;
        // If the longitude difference has not settled within 5e-14 after 100 passes, the
        // ArithmeticException below is thrown.
        for (int i = 0; i < 100; i++) {
            double sx = Math.sin(x);
            double cx = Math.cos(x);
            tu1 = cu2 * sx;
            tu2 = baz - su1 * cu2 * cx;
            double sy = Math.sqrt(tu1 * tu1 + tu2 * tu2);
            double cy = s * cx + faz;
            double y = Math.atan2(sy, cy);
            double SA = s * sx / sy;
            double c2a = 1.0 - SA * SA;
            double cz = faz + faz;
            // c2a is zero only for a path along the equator, so the division is skipped then.
            if (c2a > 0.0) {
                cz = -cz / c2a + cy;
            }
            double e = cz * cz * 2.0 - 1.0;
            double c = ((-3.0 * c2a + 4.0) * flattening + 4.0) * c2a * flattening / 16.0;
            double d = x;
            x = ((e * cy * c + cz) * sy * c + y) * SA;
            x = (1.0 - c) * x * flattening + lon2 - lon1;
            if (Math.abs(d - x) <= 5e-14) {
                x = Math.sqrt(0.006739496742261375 * c2a + 1.0) + 1.0;
                x = (x - 2.0) / x;
                c = 1.0 - x;
                c = (x * x / 4.0 + 1.0) / c;
                d = (0.375 * x * x - 1.0) * x;
                x = e * cy;
                s = 1.0 - 2.0 * e;
                result[DISTANCE] = ((((sy * sy * 4.0 - 3.0) * s * cz * d / 6.0 - x) * d / 4.0 + cz) * sy * d + y) * c
                        * 0.99664718933526 * axis;
                // The initial bearing, in radians, brought into [0, 2π) by adding 2π once.
                result[BEARING] = Math.atan2(tu1, tu2);
                if (result[BEARING] < 0.0) {
                    result[BEARING] += Math.PI * 2.0;
                }
                return result;
            }
        }
        throw new ArithmeticException("Great Circle not computable");
    }
}
