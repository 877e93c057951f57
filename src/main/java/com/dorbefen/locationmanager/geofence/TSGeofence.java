/*
 * An immutable value built from a geofences row: identifier, centre latitude and longitude, and
 * radius. The radius is a float because GeofenceDAO reads it from the REAL column with getFloat.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * A stored geofence.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
