/*
 * Immutable value for one fix: latitude, longitude, accuracy and time are set once by the
 * constructor and only read back. No range checks are made, so NaN or out-of-range degrees pass
 * through unchanged.
 */
package com.library.vyom.location.models;

/**
 * The library's own location value, so apps never depend on the platform's Location.
 */
public class Location {

    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;

    public Location(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Estimated horizontal accuracy in metres.
     */
    public float getAccuracy() {
        return accuracy;
    }

    /**
     * UTC time of the fix in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }
}
