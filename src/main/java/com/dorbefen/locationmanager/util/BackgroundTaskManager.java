/*
 * Hands out numbered tasks, each holding its own partial wake lock until it is stopped by id.
 * There is one shared instance, and all its methods are synchronized.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a background task runs: each task holds a partial wake lock until it is stopped.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    /**
     * Ids start at 1 and rise with each task, so none is reused while the count fits in an int.
     */
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The tag carries the task id, as in TSLocationManager:task3.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + taskId);
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown or already stopped id finds no lock and does nothing, so stopping a task
        // twice is harmless.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
