/*
 * Keeps the app's settings as static fields mirrored in SharedPreferences, with a registry of
 * ConfigEntry descriptors driving reads, writes and JSON import. loadFromJson takes each
 * registered entry present in a JSON config through parseEntry, which parses and clamps it, then
 * resolveValue, which may pass it through a private setter found by reflection. applyToField
 * stores the result in the static field named by the entry key, and writeEntry persists the parsed
 * value. persistAll writes defaults the same way, and toJson reads stored entries back through
 * readEntry for logDump. verifySignature compares a digest of the package name with a manifest
 * meta-data value and reports a mismatch through logFailure, which logs it and posts a
 * SettingsFailureEvent.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.integrity.BuildVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one set of values and one
 * preferences handle, with no synchronization in the shown code.
 */
public class SettingsStore {

    /**
     * Primitive defaults exposed to other classes; ConfigEntry descriptors carry their own
     * defaultValue, which is what readEntry, parseEntry and persistAll fall back to.
     */
    public static final boolean DEFAULT_DEBUG = false;
    public static final int DEFAULT_NOTIFICATION_PRIORITY = 1;
    public static final int DEFAULT_DESIRED_ACCURACY = -1;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final int DEFAULT_LOCATION_TIMEOUT = -1;
    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final boolean DEFAULT_BATCH_SYNC = false;
    public static final boolean DEFAULT_HEADLESS = false;
    public static final int DEFAULT_MAX_RECORDS = -1;
    public static final boolean DEFAULT_DISABLE_MOTION_DETECTION = false;

    /** Fields for persisted settings, assigned by key through reflection. */
    public static Integer heartbeatCount;
    /**
     * Field names must equal their ConfigEntry keys exactly, because applyToField finds the target
     * with getDeclaredField(entry.key); renaming a field without its key leaves the value
     * unassigned and only logs an error.
     */
    public static String serverUrl;
    public static String deviceModel;
    public static Boolean trackingEnabled;
    public static Integer httpTimeout;
    public static Boolean started;
    public static Integer minimumCapacity;
    public static JSONObject configJson;
    public static JSONObject httpHeaders;
    public static JSONObject extrasJson;
    public static String accountName;
    public static String username;
    public static String authToken;
    public static String logLevel;
    public static Integer locationTimeout;
    public static Long lastSyncTime;
    public static Boolean autoSyncEnabled;
    public static Boolean backgroundEnabled;
    public static Boolean autoStart;
    public static Integer retryCount;
    public static Boolean headlessMode;
    public static Boolean geofenceEnabled;
    public static Boolean stopOnTerminate;
    public static Boolean activityRecognition;
    public static Boolean motionDetection;
    public static Boolean stopOnBoot;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_LOG_MAX_DAYS = 3;
    public static Boolean debugEnabled;
    public static Boolean debugLogging;
    public static String lastStatus;
    public static Boolean showNotification;
    public static Float distanceScale;
    public static Float displacement;
    public static Integer distanceFilter;
    public static Float accuracyThreshold;
    public static Long locationInterval;
    public static Long syncInterval;
    public static Integer desiredInterval;
    public static Long deferredDelay;
    public static Boolean adaptive;
    public static Float coefficient;
    public static Boolean secureMode;
    public static Long heartbeatInterval;
    public static Integer maxRecordsPerBatch;
    public static ArrayList<Integer> allowedStates;
    public static Boolean stopTimeout;
    public static Integer foregroundNotificationRefId;
    public static Long fastestInterval;
    public static Boolean headlessEnabled;
    public static Boolean syncFlag;
    public static Integer notificationPriority;
    public static Integer minUpdateInterval;
    public static Boolean serviceForeground;
    public static Integer maxRecords;
    public static String accountId;
    public static String platformName;
    public static String tokenEndpoint;
    public static String fallbackHost;
    public static String preferredHost;
    public static String userEmail;
    public static JSONArray configArray;
    public static String provider;
    public static Boolean accuracyBugFlag;
    public static String deviceToken;
    public static Integer minDistance;
    /**
     * Shared backing store for readEntry, writeEntry, persistAll, toJson and the persisting
     * setters; it must be assigned before any of them runs, or they fail on the first prefs call.
     */
    private static SharedPreferences prefs;
    public static final int DEFAULT_RETRY_COUNT = 0;
    public static final long DEFAULT_FASTEST_INTERVAL = 1000L;
    public static final long DEFAULT_LOCATION_INTERVAL = 10000L;
    public static final long DEFAULT_ACTIVITY_INTERVAL = 1000L;
    public static final boolean DEFAULT_ACTIVITY_RECOGNITION = true;
    public static final boolean DEFAULT_ADAPTIVE = false;
    public static final long DEFAULT_DEFERRED_DELAY = 0L;
    public static final int DEFAULT_MAX_BATCH_SIZE = 25;
    public static final long DEFAULT_STOP_TIMEOUT = 5L;
    public static final float DEFAULT_STATIONARY_RADIUS = 100.0F;
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 10000L;
    public static final int DEFAULT_PERCENT_THRESHOLD = 75;
    public static final boolean DEFAULT_GEOFENCE_ENABLED = false;
    public static final int DEFAULT_MIN_DISTANCE = 0;
    /**
     * These defaults are computed during class initialization, so Application.decryptString runs
     * as soon as SettingsStore is first touched.
     */
    public static final String DEFAULT_METHOD = Application.decryptString("");
    public static final String DEFAULT_PROVIDER = Application.decryptString("");
    public static final String DEFAULT_PLATFORM = Application.decryptString("");
    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_STATUS = Application.decryptString("");
    public static final String DEFAULT_LOG_LEVEL_NAME = Application.decryptString("");
    public static final String DEFAULT_USERNAME = "";
    public static final String DEFAULT_AUTH_TOKEN = "";
    public static final String DEFAULT_MODEL = Application.decryptString("");
    public static final String DEFAULT_ACCOUNT_ID = "";
    public static final String DEFAULT_ACCOUNT_NAME = Application.decryptString("");
    private static final String hashSalt = Application.decryptString("");
    public static final String DEFAULT_ENDPOINT = Application.decryptString("");
    public static final String DEFAULT_HOST = "";
    public static final String DEFAULT_EMAIL = "";
    public static final Float maxPercent = 100.0F;

    /** Registered setting entries. */
    public static ArrayList<ConfigEntry> entries = new ArrayList<>();

    /** Config keys present in the JSON are collected here on loadFromJson */
    public static ArrayList<String> loadedKeys = new ArrayList<>();

    /**
     * Set only through setLocked; isTrackingActive reports false while it is true, whatever
     * trackingEnabled holds.
     */
    private static boolean locked = false;
    /**
     * Set by markConfigLoaded once verifySignature has obtained a digest instance; initOrSync
     * reads it as one of its three conditions.
     */
    private static boolean configLoaded = false;
    private static boolean bootPending = false;
    private static boolean deferredInit = false;
    /**
     * Set to true by readSignatureMeta when the meta-data value exists; nothing shown sets it back
     * to false.
     */
    private static boolean hasMetaData = false;
    /**
     * Written by verifySignature from hasApplicationFlag; while true, logFailure replaces the
     * caller's title and message with fixed text.
     */
    private static boolean secureContext = false;
    /**
     * Becomes true at the end of the first loadFromJson call, even when individual entries failed
     * to parse.
     */
    private static boolean loaded = false;
    public static final Float DEFAULT_DISTANCE_FILTER = 10.0F;
    public static final Integer DEFAULT_HEARTBEAT_SECONDS = 60;
    public static final Float DEFAULT_DISTANCE_COEFFICIENT = 1.0F;
    public static final Integer DEFAULT_MAX_RECORDS_PER_BATCH = 25;
    public static final Boolean DEFAULT_SECURE_MODE = false;
    public static final Integer DEFAULT_SYNC_THRESHOLD = 0;
    public static final Integer DEFAULT_HTTP_TIMEOUT = 60000;
    public static final Integer DEFAULT_MIN_UPDATE_INTERVAL = 0;
    public static final String DEFAULT_DEVICE_TOKEN = null;
    public static Boolean periodicEnabled = false;
    /**
     * Passed to TSLog.setLogLevel after each loadFromJson, so a config entry keyed by this field
     * name changes the logger's level.
     */
    public static Integer logLevelValue = DEFAULT_LOG_LEVEL;
    public static Integer logHistoryMax = DEFAULT_LOG_MAX_DAYS;

    private static String getAccountName() {
        return accountName;
    }

    private static String getUsername() {
        // Turns an empty username into null for callers; username itself must already be non-null
        // or isEmpty throws.
        return !username.isEmpty() ? username : null;
    }

    private static String getAuthToken() {
        return !authToken.isEmpty() ? authToken : null;
    }

    private static boolean isLocked() {
        return locked;
    }

    private static boolean isTrackingActive() {
        // Both conditions are needed: tracking is reported active only when enabled and not
        // locked; unboxing requires trackingEnabled to be non-null.
        return trackingEnabled && !locked;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    private static boolean isStarted() {
        return started;
    }

    private static int getMinimumCapacity() {
        return minimumCapacity;
    }

    private static String getLogLevel() {
        // Accepts only two level names, compared case-insensitively; any other value is logged and
        // the field itself is overwritten with a fallback, so this getter has a side effect.
        if (!logLevel.equalsIgnoreCase(Application.decryptString("")) && !logLevel.equalsIgnoreCase(Application.decryptString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("") + logLevel));
            logLevel = Application.decryptString("");
        }

        return logLevel;
    }

    private static Integer getLocationTimeout() {
        return locationTimeout;
    }

    private static int getNotificationPriority() {
        return notificationPriority;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static boolean isServiceForeground() {
        // Always enabled on Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The field is overwritten, not just the return value, so later direct reads of
            // serviceForeground also see true on these versions.
            serviceForeground = true;
        }
        return serviceForeground;
    }

    private static boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static long getDeferredDelay() {
        return deferredDelay;
    }

    private static long getLocationInterval() {
        return locationInterval;
    }

    private static long getSyncInterval() {
        return syncInterval;
    }

    private static Integer getDesiredInterval() {
        return desiredInterval;
    }

    private static Integer getForegroundNotificationRefId() {
        return foregroundNotificationRefId;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static boolean isHeadless() {
        return headlessMode;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean isActivityRecognition() {
        return activityRecognition;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }

    // Rounds the value to steps of 5 and scales the displacement by it
    private static float roundDistance(float value) {
        // Zero, negative input and adaptive mode all skip the scaling and return the bare
        // displacement.
        if (value <= 0 || isAdaptive()) {
            return displacement;
        }
        // Dividing by 5, adding 0.5 and flooring rounds to the nearest multiple of 5, then
        // multiplying and dividing by 5 yields the step count: value 12 gives 12/5 + 0.5 = 2.9,
        // floored to 2, so roundup is 2.
        float roundup = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
        if (roundup < 0) {
            roundup = 0.0F;
        }
        // With displacement 10, coefficient 1 and roundup 2 the result is 10 + 2 × (10 × 1) = 30.
        return displacement + (roundup * (displacement * coefficient));
    }

    private static Boolean containsKey(String key) {
        // Reflects only keys seen by the most recent loadFromJson, since that method clears the
        // list before filling it.
        return loadedKeys.contains(key);
    }

    /**
     * Reads one stored value with the getter matching the entry's type code and the entry default
     * as fallback; a ClassCastException, raised when the stored type or the default's type differs
     * from the code, yields the default instead.
     */
    private static Object readEntry(ConfigEntry entry) {
        Object value = null;

        try {
            // type codes: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray
            switch (entry.type) {
                case 0:
                    // A null default is passed through as null, so a missing string key reads as
                    // null rather than an empty string.
                    value = prefs.getString(entry.key, entry.defaultValue != null ? entry.defaultValue.toString() : null);
                    break;

                case 1:
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;

                case 2:
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;

                case 3:
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;

                case 4:
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;

                case 5:
                    try {
                        // The default must be non-null here because toString is called on it;
                        // stored text that fails to parse yields an empty JSONObject, not the
                        // default.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));

                    } catch (JSONException exception) {
                        TSLog.logger.error(TSLog.error(Application.decryptString("") + entry.key));
                        value = new JSONObject();
                        exception.printStackTrace();
                    }
                    break;

                case 6:
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));

                    } catch (JSONException exception) {
                        TSLog.logger.error(TSLog.error(Application.decryptString("") + entry.key));
                        value = new JSONArray();
                        exception.printStackTrace();
                    }
                    break;

                // An unknown type code leaves value null, which is what the caller receives.
                default:
                    break;
            }
        } catch (ClassCastException exception) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("") + entry.key + Application.decryptString("")));
            value = entry.defaultValue;
        }

        return value;
    }

    /**
     * Applies an entry's optional setter to a value before it is stored in the field; null input
     * is first replaced by the entry default, and the setter lookup depends on the type code.
     */
    private static Object resolveValue(Object value, ConfigEntry entry) {
        String setterName = entry.setterName;

        if (value == null) {
            value = entry.defaultValue;
        }

        // without a setter the value is returned unchanged
        if (setterName == null) {
            return value;
        }

        try {
            Method method = null;

            switch (entry.type) {

                case 0:
                    // String setters must declare exactly a String parameter; unlike the numeric
                    // types there is no second lookup.
                    method = SettingsStore.class.getDeclaredMethod(setterName, String.class);
                    break;

                case 1:
                    method = findSetter(setterName, Integer.class, int.class);
                    break;

                case 2:
                    method = findSetter(setterName, Float.class, float.class);
                    break;

                case 3:
                    method = findSetter(setterName, Boolean.class, boolean.class);
                    break;

                case 4:
                    method = findSetter(setterName, Long.class, long.class);
                    break;

                // Types 5 and 6 (JSON) and unknown codes get no lookup, so they come back
                // unchanged even when a setter name is set.
                default:
                    break;
            }

            // the value stays as it is where no setter is looked up for its type, or the setter returns nothing
            if (method != null) {
                // The receiver argument is ignored for static methods, so passing the class object
                // works for these static setters.
                Object result = method.invoke(SettingsStore.class, value);
                // Void setters such as setDebugEnabled leave the value untouched; a method with a
                // return type replaces it, so a setter name pointing at toLocationPriority would
                // turn -1 into 100 before applyToField stores it.
                if (method.getReturnType() != void.class) {
                    value = result;
                }
            }

        } catch (NoSuchMethodException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
            exception.printStackTrace();
            value = null;
        } catch (IllegalAccessException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
            exception.printStackTrace();
            value = null;
        } catch (InvocationTargetException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
            exception.printStackTrace();
            value = null;
        }

        return value;
    }

    // Setters are private and take either the boxed or the primitive type
    private static Method findSetter(String setterName, Class<?> boxed, Class<?> primitive) throws NoSuchMethodException {
        try {
            return SettingsStore.class.getDeclaredMethod(setterName, boxed);
        } catch (NoSuchMethodException exception) {
            return SettingsStore.class.getDeclaredMethod(setterName, primitive);
        }
    }

    /**
     * Reads one entry from a JSON config, coerces it to the entry type and raises it to the entry
     * minimum; config.get throws JSONException for an absent key, which is why loadFromJson checks
     * has() before calling.
     */
    private static Object parseEntry(JSONObject config, ConfigEntry entry) throws JSONException {
        Object value = config.get(entry.key);

        // org.json represents JSON null as JSONObject.NULL, whose equals(null) is true, so an
        // explicit null in the config maps to the entry default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }

        try {
            switch (entry.type) {

                case 1:
                    // org.json coerces numeric strings, so "12" becomes 12; text such as "abc"
                    // throws and falls through to the default below.
                    value = config.getInt(entry.key);
                    break;

                case 2:
                    // Numbers are read as double and narrowed to float, so precision beyond float
                    // is lost.
                    value = (float) config.getDouble(entry.key);
                    break;

                case 3:
                    value = config.getBoolean(entry.key);
                    break;

                case 4:
                    value = config.getLong(entry.key);
                    break;

                // Strings, JSON objects and arrays keep the raw object from config.get, so an
                // array under a string entry is not converted here.
                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("") + entry.key + Application.decryptString("") + value + Application.decryptString("") + entry.defaultValue + Application.decryptString("")));
            return entry.defaultValue;
        }

        // values below the entry's minimum are replaced by the minimum
        if (entry.minValue != null) {
            Object minValue = null;

            switch (entry.type) {
                case 1:
                    // The entry minimum must be the same boxed type as the entry's value, or these
                    // casts throw ClassCastException.
                    minValue = (Integer) value < (Integer) entry.minValue ? entry.minValue : null;
                    break;
                case 2:
                    minValue = (Float) value < (Float) entry.minValue ? entry.minValue : null;
                    break;
                case 4:
                    minValue = (Long) value < (Long) entry.minValue ? entry.minValue : null;
                    break;
                default:
                    break;
            }

            if (minValue != null) {
                TSLog.logger.warn(TSLog.warn(Application.decryptString("") + entry.key + Application.decryptString("") + value + Application.decryptString("") + minValue));
                return minValue;
            }

        }

        return value;
    }

    /**
     * Updates the field first, then writes it asynchronously with apply, so the disk copy may lag
     * the in-memory value briefly.
     */
    private static void setLastSyncTime(long lastSyncTime) {
        SettingsStore.lastSyncTime = lastSyncTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decryptString(""), SettingsStore.lastSyncTime);
        editor.apply();
    }

    /**
     * Delegates entirely to BuildVerifier.verifyIntegrity.
     */
    public static void initialize(Context context) {
        BuildVerifier.verifyIntegrity(context);
    }

    private static void setDebugLogging(Boolean debugLogging) {
        SharedPreferences.Editor editor = prefs.edit();
        SettingsStore.debugLogging = debugLogging;
        editor.putBoolean(Application.decryptString(""), debugLogging);
        editor.apply();
    }

    private static void setDistanceScale(Float distanceScale) {
        SettingsStore.distanceScale = distanceScale;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decryptString(""), SettingsStore.distanceScale);
        editor.apply();
    }

    /**
     * Only the in-memory field changes; unlike the neighbouring setters nothing is written to
     * preferences.
     */
    private static void setForegroundNotificationRefId(Integer id) {
        SettingsStore.foregroundNotificationRefId = id;
    }

    /**
     * Queues one value on the caller's editor by type code; the caller must apply or commit it.
     */
    private static void writeEntry(Object value, ConfigEntry entry, SharedPreferences.Editor prefsEditor) {
        switch (entry.type) {
            case 0:
                // SharedPreferences treats putString with null as a removal, so a null string
                // value clears the key.
                String stringValue = value != null ? value.toString() : null;
                prefsEditor.putString(entry.key, stringValue);
                break;
            case 1:
                // Types 1 to 4 unbox the value, so it must be non-null and of the matching boxed
                // class.
                prefsEditor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                prefsEditor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                prefsEditor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                prefsEditor.putLong(entry.key, (Long) value);
                break;
            case 5:
                // JSON values are stored as their text, which readEntry parses back into
                // JSONObject or JSONArray.
                prefsEditor.putString(entry.key, value.toString());
                break;
            case 6:
                prefsEditor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Reports a verification failure both to the Android log and to EventBus subscribers;
     * subscribers receive the same title and message that were logged, including the replacement
     * applied under secureContext.
     */
    private static void logFailure(String title, String message) {
        if (secureContext) {
            title = Application.decryptString("");
            message = Application.decryptString("");
        }

        StringBuffer error = new StringBuffer();
        error.append(TSLog.header(title));
        error.append(TSLog.boxRow(message));

        Log.i(Application.decryptString(""), error.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Applies a JSON config to fields and preferences; the config must already be parsed, and
     * entries are processed in registration order.
     */
    private static void loadFromJson(JSONObject config) {
        loadedKeys.clear();

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < entries.size(); ++i) {
            ConfigEntry entry = entries.get(i);

            // Entries flagged skipLoad are never taken from a config even when the key is present.
            if (entry.skipLoad || !config.has(entry.key)) {
                continue;
            }

            try {
                // The key is recorded before parsing, so a key whose parse throws still appears in
                // loadedKeys.
                loadedKeys.add(entry.key);

                Object value = parseEntry(config, entry);
                // The field receives the setter's result, which may differ from what is written to
                // preferences on the next step.
                applyToField(resolveValue(value, entry), entry);

                // the parsed value is persisted, not the setter's result
                writeEntry(value, entry, editor);

            } catch (JSONException exception) {
                exception.printStackTrace();
            }

        }

        // Runs after the loop so that log level and history entries loaded in this call take
        // effect.
        TSLog.setLogLevel(getLogLevelValue());
        TSLog.setMaxHistory(getLogMaxHistory());

        // All entries are written in a single asynchronous apply rather than one per key.
        editor.apply();

        loaded = true;
    }

    private static void setDebugEnabled(boolean enabled) {
        SettingsStore.debugEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decryptString(""), enabled);
        editor.apply();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static boolean isStopOnBoot() {
        return stopOnBoot;
    }

    private static Integer getMinUpdateInterval() {
        return minUpdateInterval;
    }

    private static Integer getMaxRecordsPerBatch() {
        return maxRecordsPerBatch;
    }

    private static ArrayList<Integer> getAllowedStates() {
        return allowedStates;
    }

    private static JSONArray getConfigArray() {
        return configArray;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean getStopTimeout() {
        return stopTimeout;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static String getAccountId() {
        return accountId;
    }

    private static String getPlatformName() {
        return platformName;
    }

    private static String getTokenEndpoint() {
        return tokenEndpoint;
    }

    private static String getFallbackHost() {
        return fallbackHost;
    }

    private static String getPreferredHost() {
        // An empty preferred host falls back to fallbackHost; preferredHost must be non-null.
        return !preferredHost.isEmpty() ? preferredHost : fallbackHost;
    }

    private static String getUserEmail() {
        return userEmail;
    }

    private static boolean isPeriodicEnabled() {
        return periodicEnabled;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static boolean isSyncEnabled() {
        // Both must hold: with syncFlag true and heartbeatCount 0 the result is false.
        return syncFlag && heartbeatCount != 0;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static boolean hasAccuracyBug() {
        return accuracyBugFlag;
    }

    private static String getProvider() {
        return provider;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer getMinDistance() {
        return minDistance;
    }

    private static void markConfigLoaded() {
        configLoaded = true;
    }

    // Maps a desired accuracy to a location request priority
    private static Integer toLocationPriority(Integer desiredAccuracy) {
        // Desired accuracies -2, -1 and 0 give 100; 10 gives 102; 100 gives 104; 1000 and 3000
        // give 105.
        Integer priority;
        switch (desiredAccuracy) {
            case -2:
            case -1:
            case 0:
                priority = 100;
                break;
            case 10:
                priority = 102;
                break;
            case 100:
                priority = 104;
                break;
            case 1000:
            case 3000:
                priority = 105;
                break;
            // Any other value, such as 50 or 500, falls back to 102.
            default:
                priority = 102;
                break;
        }
        return priority;
    }

    private static void noOp() {}

    private static void setDisplacement(float displacement) {
        SettingsStore.displacement = displacement;
    }

    /**
     * The receiver passed to field.set is ignored for static fields, so the value lands in the
     * static field named by the key; a missing field only logs an error.
     */
    private static void applyToField(Object value, ConfigEntry entry) {
        try {
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException exception) {
            TSLog.logger.error(TSLog.error(Application.decryptString("") + entry.key));
            exception.printStackTrace();
        } catch (IllegalAccessException exception) {
            TSLog.logger.error(TSLog.error(Application.decryptString("") + entry.key));
            exception.printStackTrace();
        }
    }

    private static void setLastStatus(String status) {
        SettingsStore.lastStatus = status;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decryptString(""), SettingsStore.lastStatus);
        editor.apply();
    }

    private static void setShowNotification(boolean showNotification) {
        SettingsStore.showNotification = showNotification;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decryptString(""), showNotification);
        editor.apply();
    }

    public static boolean isSupported(Context context) {
        return BuildVerifier.isDebugBuild(context);
    }

    // Values from -2 to 2 are kept as they are
    private static Integer normalizePriority(Integer priority) {
        // Values outside -2..2, such as 5, fall to default and are also returned unchanged, so the
        // result always equals the input.
        switch (priority) {
            case -2:
                priority = -2;
                break;
            case -1:
                priority = -1;
                break;
            case 0:
                priority = 0;
                break;
            case 1:
                priority = 1;
                break;
            case 2:
                priority = 2;
                break;
            default:
                break;
        }
        return priority;
    }

    /**
     * Resets entries to their defaults in both fields and preferences, except entries flagged
     * keepExisting whose key is already stored.
     */
    private static void persistAll() {
        Object value;
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < entries.size(); ++i) {
            ConfigEntry entry = entries.get(i);

            if (prefs.contains(entry.key) && entry.keepExisting) {
                continue;
            }

            // The field receives the default after the entry's setter has run on it.
            value = resolveValue(entry.defaultValue, entry);
            applyToField(value, entry);

            // Preferences receive the raw default, not the setter's result, matching what
            // loadFromJson persists.
            writeEntry(entry.defaultValue, entry, editor);
        }

        editor.apply();
    }

    private static void setServerUrl(String serverUrl) {
        SettingsStore.serverUrl = serverUrl;
    }

    private static void setLocked(boolean locked) {
        SettingsStore.locked = locked;
    }

    private static boolean isVerified(Context context) {
        return verifySignature(context);
    }

    /**
     * Turns a delimited list of state names into integer codes: the input is stripped with one
     * pattern, split on another, and each recognised name maps case-insensitively to 0, 1, 2, 8 or
     * 7.
     */
    private static ArrayList<Integer> parseIntList(String states) {
        ArrayList<Integer> allowed = new ArrayList<Integer>();
        String trimmed = states.replaceAll(Application.decryptString(""), "");
        List<String> parts = Arrays.asList(trimmed.split(Application.decryptString("")));

        // Duplicate names add duplicate codes; an unrecognised part is logged and dropped, so the
        // list can come back empty.
        for (String part : parts) {
            if (part.equalsIgnoreCase(Application.decryptString(""))) {
                allowed.add(0);
            } else if (part.equalsIgnoreCase(Application.decryptString(""))) {
                allowed.add(1);
            } else if (part.equalsIgnoreCase(Application.decryptString(""))) {
                allowed.add(2);
            } else if (part.equalsIgnoreCase(Application.decryptString(""))) {
                allowed.add(8);
            } else if (part.equalsIgnoreCase(Application.decryptString(""))) {
                allowed.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(Application.decryptString("") + part));
            }
        }

        return allowed;
    }

    /**
     * Logs every stored setting as indented JSON between a header and a closing line; if
     * serialization fails only the header and closing line are logged.
     */
    private static void logDump() {
        StringBuffer dump = new StringBuffer(4096);
        dump.append(TSLog.header(Application.decryptString("")));
        try {
            // Indents the JSON by 2 spaces per level.
            dump.append(toJson().toString(2));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        dump.append(Application.decryptString(""));

        TSLog.logger.info(dump.toString());
    }

    /**
     * In deferred mode this only runs the signature check and ignores its result; otherwise, when
     * the application flag is absent and any of configLoaded, bootPending or hasMetaData is still
     * false, all settings are reset to defaults.
     */
    private static void initOrSync(Context context) {
        if (deferredInit) {
            verifySignature(context);
        } else if (!hasApplicationFlag(context) && (!configLoaded || !bootPending || !hasMetaData)) {
            persistAll();
        }
    }

    /**
     * Builds a JSON object of the values actually stored, skipping keys that were never written,
     * so defaults not yet persisted are absent.
     */
    private static JSONObject toJson() {
        JSONObject result = new JSONObject();

        for (int i = 0; i < entries.size(); ++i) {

            ConfigEntry entry = entries.get(i);

            if (!prefs.contains(entry.key)) {
                continue;
            }

            Object value = readEntry(entry);

            switch (entry.type) {
                case 2:
                    // Floats go through their text to Double, so 0.1f appears in the JSON as 0.1
                    // rather than the widened 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                    break;
                default:
                    break;
            }

            try {
                result.put(entry.key, value);
            } catch (JSONException exception) {
                exception.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decryptString("") + entry.key + Application.decryptString("")), exception);
            }

        }

        return result;
    }

    // Compares a digest of the package name against the value stored in the manifest meta-data
    private static boolean verifySignature(Context context) {
        secureContext = hasApplicationFlag(context);
        String packageName = context.getPackageName();
        String expectedSignature = readSignatureMeta(context);

        // A missing meta-data value, including a failed package lookup, reports a failure and
        // returns false.
        if (expectedSignature == null) {
            logFailure(Application.decryptString(""), Application.decryptString(""));
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.decryptString(""));
        } catch (Exception err) {
            logFailure(Application.decryptString(""), packageName);
            return false;
        }
        // configLoaded becomes true as soon as a digest is available, before the comparison, so it
        // is set even when the signature does not match.
        markConfigLoaded();

        try {
            String seed = packageName + Application.decryptString("") + Application.decryptString("");
            byte[] hashBytes = digest.digest(seed.getBytes(Application.decryptString("")));
            // BigInteger with signum 1 treats the digest bytes as a non-negative number, so a
            // first byte of 0x80 or higher doesn't produce a minus sign; twice the digest length,
            // 64 for a 32-byte digest, is spliced into the format string.
            String computed = String.format(Application.decryptString("") + (hashBytes.length * 2) + Application.decryptString(""), new BigInteger(1, hashBytes));

            // Comparison ignores case, so stored values in upper or lower case both match.
            if (computed.equalsIgnoreCase(expectedSignature)) {
                return true;
            }

        } catch (Exception err) {
            // Encoding or formatting errors fall through to the same failure report as a mismatch.
            TSLog.logger.error(TSLog.error(Application.decryptString("")));
        }

        logFailure(Application.decryptString(""), packageName);
        return false;
    }

    private static Float getDistanceScale() {
        return distanceScale;
    }

    /**
     * Reads the expected signature from the application's manifest meta-data and records in
     * hasMetaData that it was found.
     */
    private static String readSignatureMeta(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            String valueParam = app.metaData.getString(Application.decryptString(""));

            if (valueParam != null) {
                hasMetaData = true;
            }

            return valueParam;
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown package name yields null, which verifySignature reports as a missing
            // value.
            return null;
        }
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    // Tests the application's flags against an ApplicationInfo flag constant looked up by name
    private static boolean hasApplicationFlag(Context context) {
        boolean result = false;
        String packageName = context.getPackageName();

        try {
            // The ApplicationInfo constant is looked up by name and read as a static int, so the
            // receiver given to getInt is ignored.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // True when any bit of the constant is also set in the application's flags.
            result = (appInfo.flags & flagField.getInt(flagField)) != 0;

        } catch (PackageManager.NameNotFoundException exception) {

        } catch (NoSuchFieldException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
        } catch (IllegalAccessException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
        }

        return result;
    }

    private static float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static int getLogLevelValue() {
        return logLevelValue;
    }

    private static int getLogMaxHistory() {
        return logHistoryMax;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static boolean isShowNotification() {
        return showNotification;
    }

    private static String getLastStatus() {
        return lastStatus;
    }

    private static boolean lastStatusMatches() {
        // Case-insensitive comparison against one fixed status; lastStatus must be non-null.
        return lastStatus.equalsIgnoreCase(Application.decryptString(""));
    }

    private static boolean isAdaptive() {
        return adaptive;
    }

    private static float getDisplacement() {
        return displacement;
    }

    private static float getCoefficient() {
        return coefficient;
    }

    private static boolean isSecureMode() {
        return secureMode;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static JSONObject getHttpHeaders() {
        return httpHeaders;
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static String getDeviceModel() {
        // A null model falls back to a fixed string from Application.decryptString; the field
        // itself is left null.
        return deviceModel != null ? deviceModel : Application.decryptString("");
    }
}
