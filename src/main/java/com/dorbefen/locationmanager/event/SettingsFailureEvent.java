/*
 * An immutable pair of title and message; both fields are public and final.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings can't be verified.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
