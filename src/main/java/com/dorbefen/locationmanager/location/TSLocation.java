/*
 * Wraps an Android Location with an activity name and a provider, and turns them into the JSON
 * that LocationDAO stores and sync posts.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: the Location with its extras, the activity at the time and the provider.
 */
public class TSLocation {
    private final Location location;
    private final String activity;
    private final String provider;

    public TSLocation(Context context, Location location, String activity, String provider) {
        // Uses the copy constructor, so later setters on the caller's Location don't change this
        // one.
        this.location = new Location(location);
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, String activity) {
        // The provider defaults to the Location's own provider.
        this(context, location, activity, location.getProvider());
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("speed", location.getSpeed());
        // The bearing goes out under the key heading.
        coords.put("heading", location.getBearing());
        coords.put("altitude", location.getAltitude());

        JSONObject extras = new JSONObject();
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // JSONObject.wrap turns arrays and collections into JSON and gives null for values
                // it can't wrap; putting null removes the key, so such extras are dropped.
                extras.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }

        JSONObject json = new JSONObject();
        json.put("timestamp", location.getTime());
        json.put("coords", coords);
        json.put("extras", extras);
        // A null activity or provider is left out of the JSON, because putting null removes the
        // key.
        json.put("activity", activity);
        json.put("provider", provider);
        return json;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
