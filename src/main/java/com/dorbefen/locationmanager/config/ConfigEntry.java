/*
 * A plain mutable holder describing one setting; every field is public and the class has no
 * behaviour of its own.
 */
package com.dorbefen.locationmanager.config;

/**
 * One setting of SettingsStore: its key, its type code, its default, and how it is loaded.
 */
public class ConfigEntry {
    public String key;
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray */
    public int type;
    public Object defaultValue;
    /** Name of a SettingsStore method that transforms the value, or null. */
    public String setterName;
    public Object minValue;
    public boolean skipLoad;
    public boolean keepExisting;
}
