/*
 * Turns each geofencing broadcast into a started background task and a processor run.
 */
package com.dorbefen.locationmanager.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Play Services' geofencing broadcasts and hands each to a GeofenceEventProcessor,
 * inside a background task that the processor stops when it is done.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // The processor gets the task id so it can stop the task; the receiver keeps no reference
        // to it and returns at once.
        new GeofenceEventProcessor(context, GeofencingEvent.fromIntent(intent), taskId);
    }
}
