/*
 * Sends the locations waiting in the database to the configured server and removes them once the
 * server accepts them. sync reads SettingsStore.serverUrl on the caller's thread, then queues the
 * work on one static single-thread executor that every instance shares, so syncs run one after
 * another in call order. Each run reads all rows through LocationDAO and posts them as one JSON
 * array. Only after a 2xx status does it delete exactly the rows it read, so rows added meanwhile
 * wait for the next sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The library's entry point for its stored locations and their sync to the server.
 */
public class BackgroundGeolocation {
    // One sync at a time, so that no location is posted twice.
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new object holding the application context, so passing an Activity does
     * not keep that Activity alive.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * Posts the stored locations as JSON to SettingsStore.serverUrl, off the main thread;
     * on a 2xx answer deletes them and hands them to onSuccess, otherwise tells onFailure why.
     */
    public void sync(final TSSyncCallback callback) {
        // Read before queueing, so a later change to serverUrl does not affect a sync already
        // queued; without a url the callback runs at once on the calling thread.
        final String url = SettingsStore.serverUrl;
        if (url == null || url.isEmpty()) {
            callback.onFailure("No server url configured");
            return;
        }
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LocationDAO dao = getLocationDAO(context);
                List<LocationModel> locations = dao.all();
                // With nothing stored, sync reports success with the empty list and makes no
                // request.
                if (locations.isEmpty()) {
                    callback.onSuccess(locations);
                    return;
                }
                try {
                    JSONArray body = new JSONArray();
                    for (LocationModel location : locations) {
                        body.put(location.getJson());
                    }
                    int status = post(url, body.toString());
                    // Any status outside 200..299 counts as a failure: 204 succeeds, but 301 fails
                    // with "HTTP 301", and the rows stay stored for the next sync.
                    if (status < 200 || status >= 300) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    // Deletes by the ids read above, not the whole table, and only after the
                    // server accepted them.
                    dao.destroy(locations);
                    TSLog.logger.info("Synced " + locations.size() + " locations");
                    callback.onSuccess(locations);
                } catch (IOException | JSONException e) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: " + e), e);
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    /**
     * Returns the status code; getResponseCode sends the request and throws IOException when the
     * server can't be reached. The finally block always disconnects.
     */
    private static int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // HttpURLConnection takes both timeouts in milliseconds.
            connection.setConnectTimeout(SettingsStore.DEFAULT_HTTP_TIMEOUT);
            connection.setReadTimeout(SettingsStore.DEFAULT_HTTP_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
