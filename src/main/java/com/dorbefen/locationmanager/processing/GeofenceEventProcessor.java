/*
 * Turns one geofence transition into location and geofence events for a background task given by
 * id, doing all the work from the constructor. It logs the transition and the triggering
 * geofences, adds status values to the triggering location's extras, and posts one TSLocation to
 * the EventBus. Each triggering geofence found in GeofenceDAO then gets its own GeofenceEvent and,
 * when record persistence is on, a persist attempt. Every path ends by scheduling a stop of the
 * background task one second later on the main looper, either inside persistLocation or at the end
 * of processEvent.
 */
package com.dorbefen.locationmanager.processing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a GeofencingEvent: posts a TSLocation and, for each triggering geofence,
 * a GeofenceEvent to the EventBus, then persists the geofence location.
 */
public class GeofenceEventProcessor {
    /**
     * Id of the background task that is released once processing and any persist or sync work
     * finish.
     */
    private int taskId;
    private Context context;
    public static String logPrefix = Application.decodeString("");

    /**
     * All processing runs in this call, so a caller only needs to construct the object.
     */
    public GeofenceEventProcessor(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        processEvent(event);
    }

    private void stopTaskDelayed(long delay) {
        // Posting to the main looper runs the stop on the main thread after delay ms; each call
        // schedules its own separate stop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logPrefix + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Add extra-info to the Location.extras Bundle.
     */
    private void enrichExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        // A fresh Bundle is used when none exists, so setExtras below always stores a non-null
        // bundle, which processEvent relies on when it reads the extras again.
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.decodeString(""), Application.decodeString(""));
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Read the sticky broadcast for the filter (no receiver is registered).
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        // Registering a null receiver only returns the last sticky Intent for the filter; if none
        // has been broadcast this is null and no status values are added.
        if (stickyIntent != null) {
            // The cast applies to the numerator, so this is float division: 45 and 100 give 0.45,
            // and two missing extras give -1 / -1 = 1.0.
            float ratio = (float)stickyIntent.getIntExtra(Application.decodeString(""), -1) / stickyIntent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), ratio);
            int status = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            // Only status codes 2 and 5 store true; any other value, including the -1 default,
            // stores false.
            boolean statusMatches = (status == 2 || status == 5);
            extras.putBoolean(Application.decodeString(""), statusMatches);
        }
        location.setExtras(extras);
    }

    private void processEvent(GeofencingEvent event) {
        String transition = Application.decodeString("");
        String action = "";
        // A transition code outside the three cases leaves action empty and transition at its
        // initial value.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.decodeString("");
                transition = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.decodeString("");
                transition = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.decodeString("");
                transition = Application.decodeString("");
        }

        TSMediaPlayer.getInstance().debug(context, action);

        // Builds a header line followed by one boxed row per triggering geofence request id.
        StringBuilder log = new StringBuilder();
        log.append(TSLog.header(Application.decodeString("") + transition));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            log.append(TSLog.boxRow(geofence.getRequestId()));
        }
        log.append(Application.decodeString(""));
        TSLog.logger.info(log.toString());

        // Handle Location first.
        Location location = event.getTriggeringLocation();
        enrichExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);

        // Get the TSLocationManager singleton instance.
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Not null here because enrichExtras always sets a bundle on the location.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decodeString(""), config.getIsMoving());
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Only this TSLocation carries the current location provider; the per-geofence copies
        // built below do not.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());

        EventBus.getDefault().post(tsLocation);

        // Then one GeofenceEvent per triggering geofence.
        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            TSGeofence tsGeofence = geofenceDAO.find(requestId);

            // Ids missing from the local geofence store are logged and skipped, with no event and
            // no persist.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decodeString("") + requestId);
                continue;
            }
            TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, geofenceLocation);
            // A limit of zero turns persistence off, so persisting stays false and the task is
            // stopped once below.
            if (config.getMaxRecordsToPersist() != 0) {
                persistLocation(geofenceEvent.getLocation());
                persisting = true;
            }

            EventBus.getDefault().post(geofenceEvent);
        }
        // persistLocation stops the task; with nothing to persist it is stopped here.
        if (!persisting) {
            // With persistence on and, say, two matching geofences, persistLocation has already
            // run twice and scheduled two stops, so nothing is scheduled here.
            stopTaskDelayed(1000);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // When the config rejects this location nothing is stored and only the task stop is
        // scheduled.
        if (!config.shouldPersist(tsLocation)) {
            // Skip this location.
            stopTaskDelayed(1000);
            return;
        }

        // Relay event via EventBus if client has registered for PersistEvent.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginLoader.getInstance().isEnabled(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
            stopTaskDelayed(1000);
            return;

        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            // Writes to the local location store only when the day limit is nonzero and
            // persistence is enabled.
            boolean success = BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);

            if (success) {
                // Sync when autoSync is enabled; the task is stopped once the sync completes.
                if (config.getAutoSync()) {
                    // Both sync callbacks schedule the stop, so the task stays alive until the
                    // sync finishes either way.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                } else {
                    stopTaskDelayed(1000);
                }
            } else {
                // A failed insert is logged with the location and the task is still stopped.
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
                stopTaskDelayed(1000);
            }
        } else {
            // Persistence is off by config, so only the stop is scheduled.
            stopTaskDelayed(1000);
        }
    }
}
