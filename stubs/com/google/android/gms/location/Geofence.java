/*
 * Declares the geofence transition codes and the request id that each triggering geofence reports.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' Geofence, which no registry here serves:
 * the transition constants and the request id, as the library calls them.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();
}
