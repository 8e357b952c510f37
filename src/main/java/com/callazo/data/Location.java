/*
 * Holds a position fix stamped with its creation time, so getAge grows as the object ages.
 * Latitude, longitude and altitude can be changed afterwards; speed is set only through the
 * constructor.
 */
package com.callazo.data;

/**
 * A position fix in degrees, metres and metres per second, with who made it and when.
 */
public class Location {
    private final String creator;
    /**
     * Initialised before either constructor body runs, so both constructors stamp the time.
     */
    private final long created = System.currentTimeMillis();
    private float latitude;
    private float longitude;
    private float altitude;
    private float speed;

    public Location(String creator) {
        this.creator = creator;
    }

    public Location(String creator, float latitude, float longitude, float altitude, float speed) {
        this(creator);
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * @return milliseconds since this fix was made
     */
    public long getAge() {
        // Example: a fix created at 1000 ms and read at 4500 ms has an age of 3500.
        return System.currentTimeMillis() - created;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }
}
