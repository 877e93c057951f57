package com.dorbefen.locationmanager.service;

/**
 * Holds the last detected activity. Nothing in this library detects one, so it is unknown.
 */
public class ActivityRecognitionService {
    private static String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
