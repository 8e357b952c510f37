/*
 * Holds an ident, a distance and a latitude and longitude as floats, all set once in the
 * constructor and only read back, since the class has no setters.
 */
package com.callazo.data;

// A named point with its position and distance.
public class FlightPoint
{
    private String ident;
    private float distance;
    private float latitude;
    private float longitude;

    public FlightPoint(String ident, float distance, float latitude, float longitude)
    {
        this.ident = ident;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getIdent()
    {
        return ident;
    }

    public float getLatitude()
    {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getDistance() {
        return distance;
    }
}
