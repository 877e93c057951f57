/*
 * Reads and writes the library's settings in the SharedPreferences file named after the package
 * plus "_preferences", the same file the app's default preferences use, so values the app writes
 * there are read here. Each getter supplies its own default when the key is absent.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's run-time settings, kept in the app's SharedPreferences.
 */
public class TSConfig {
    private static final String PLUGIN_PREFIX = "plugin.";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public void setPluginForEvent(int event, String name) {
        // Stored under "plugin." plus the name; apply updates the in-memory value at once and
        // writes to disk later.
        prefs.edit().putInt(PLUGIN_PREFIX + name, event).apply();
    }

    /** @return the event stored for the plugin name, 0 when none. */
    public int getPluginForEvent(String name) {
        return prefs.getInt(PLUGIN_PREFIX + name, 0);
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", SettingsStore.DEFAULT_MAX_RECORDS);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    public JSONObject getParams() {
        try {
            // A missing key parses as "{}", and text that is not a JSON object yields an empty
            // object, so callers never get null.
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", SettingsStore.DEFAULT_AUTO_SYNC);
    }
}
