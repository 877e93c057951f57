/*
 * Always returns the constant "unknown"; it keeps no state and reads nothing else.
 */
package com.dorbefen.locationmanager.service;

/**
 * Gives the last detected activity. Nothing in this library detects one, so it is unknown.
 */
public class ActivityRecognitionService {
    private static final String UNKNOWN = "unknown";

    public static String getLastActivity() {
        return UNKNOWN;
    }
}
