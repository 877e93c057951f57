/*
 * Holds a row's id with its JSON text; getJson parses the text anew on each call, so every call
 * returns a fresh object and bad text throws only then.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored location: its row id and its JSON.
 */
public class LocationModel {
    private final long id;
    private final String json;

    public LocationModel(long id, String json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() throws JSONException {
        return new JSONObject(json);
    }
}
