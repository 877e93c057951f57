/*
 * An immutable carrier that pairs a Play Services geofencing event with the stored geofence
 * matching one of its ids and the location that goes with it. Subscribers read the geofence
 * through getGeofence, as the tests do with its identifier.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Posted on EventBus for each triggering geofence that the geofence store knows.
 */
public class GeofenceEvent {
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public GeofencingEvent getEvent() {
        return event;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
