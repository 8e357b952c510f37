/*
 * Holds a latitude and longitude pair and measures distance to other points through GreatCircle,
 * whose angles are radians. Closest is a comparator that orders points by their distance from a
 * fixed origin.
 */
package com.callazo.GIS.riemann;

import java.util.Comparator;

public class LatLong {
	public double latitude, longtitude;
	
	public LatLong(double latitude, double longtitude) {
		this.latitude = latitude;
		this.longtitude = longtitude;
	}
	
	public double distanceFrom(LatLong other) {
		return distanceFrom(other.latitude, other.longtitude);
	}
	
	/**
	 * Index 0 is GreatCircle.DISTANCE. Identical points give 0, and a failed iteration throws
	 * ArithmeticException.
	 */
	public double distanceFrom(double latitude, double longtitude) {
		return GreatCircle.getDistanceBearing(
				this.latitude, this.longtitude,
				latitude, longtitude)[0];
	}

	public static class Closest implements Comparator<LatLong> {
		private final LatLong origin;

		@SuppressWarnings("unused")
		public Closest(LatLong origin) {
			this.origin = origin;
		}

		@Override
		public int compare(LatLong o1, LatLong o2) {
			double d1 = origin.distanceFrom(o1);
			double d2 = origin.distanceFrom(o2);

			return (d1 < d2) ? -1 : ((d1 > d2) ? 1 : 0);
		}

		@Override
		public boolean equals(Object obj) {
			// LatLong does not override equals, so two comparators match only when they share the
			// same origin instance.
			return (obj instanceof Closest) && ((Closest) obj).origin.equals(origin);
		}
	}
	
}
