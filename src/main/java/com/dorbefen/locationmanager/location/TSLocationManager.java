/*
 * Asks the system LocationManager which provider to use.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * The library's view of Android's LocationManager.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    /** @return the best provider that is enabled, or null when none is. */
    public String getCurrentLocationProvider() {
        // An empty Criteria sets no requirements, so any provider may be chosen, and true limits
        // the choice to enabled ones.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
