/*
 * Robolectric tests that drive GeofenceBroadcastReceiver with real broadcasts and check the whole
 * path: events on EventBus, rows in the locations table, posts to a local SyncServer and the
 * release of the task's wake lock. Each test starts with two stored geofences, home and work, at
 * 45.5, -73.5 with radius 200, and with the server's url in SettingsStore.serverUrl. tearDown
 * undoes the static state so it can't reach the next test: it unregisters the subscriber, detaches
 * the appender, stops the server and sets serverUrl back to null.
 */
package com.dorbefen.locationmanager.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteHelper;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();
    private final Subscriber subscriber = new Subscriber();
    private SyncServer server;

    /**
     * Records every TSLocation and the identifier of every GeofenceEvent posted on the default
     * EventBus.
     */
    public static class Subscriber {
        public final List<TSLocation> locations = new ArrayList<>();
        public final List<String> geofences = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofences.add(event.getGeofence().getIdentifier());
        }
    }

    /**
     * Registered only in the test about PersistEvent, where its presence is the condition under
     * test.
     */
    public static class PersistSubscriber {
        public final List<PersistEvent> events = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        logs.start();
        ((Logger) TSLog.logger).addAppender(logs);
        EventBus.getDefault().register(subscriber);
        for (String id : Arrays.asList("home", "work")) {
            ContentValues geofence = new ContentValues();
            geofence.put("identifier", id);
            geofence.put("latitude", 45.5);
            geofence.put("longitude", -73.5);
            geofence.put("radius", 200f);
            // Written straight to the table through the shared helper, since GeofenceDAO only
            // reads.
            SQLiteHelper.getInstance(context).getWritableDatabase().insert(SQLiteHelper.TABLE_GEOFENCES, null, geofence);
        }
        // Each test gets its own server, and its url replaces any earlier one in SettingsStore.
        server = SyncServer.start(0);
        SettingsStore.serverUrl = server.getUrl();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        ((Logger) TSLog.logger).detachAppender(logs);
        server.stop();
        SettingsStore.serverUrl = null;
    }

    /** Sends a geofencing broadcast to the receiver and lets the main thread handle it. */
    private PowerManager.WakeLock enter(String... ids) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.5);
        location.setTime(1000L);
        // The extras are the ones GeofencingEvent.fromIntent reads: an enter transition, the
        // triggering ids and a location with latitude 45.5 and time 1000.
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        // The broadcast is delivered and handled on the main looper, so idling it runs the
        // receiver before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest wake lock created is taken to be the one started for this broadcast.
        return ShadowPowerManager.getLatestWakeLock();
    }

    /** Waits for the syncs already queued: a sync of its own runs after them. */
    private void awaitSyncs() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This waits only when serverUrl is set at this point; with no url, sync fails on this
        // thread without queueing, so nothing is awaited.
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
                done.countDown();
            }

            @Override
            public void onFailure(String error) {
                done.countDown();
            }
        });
        // The test fails if no callback arrives within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void assertTaskStopsOneSecondLater(PowerManager.WakeLock wakeLock) {
        assertTrue(wakeLock.isHeld());
        // The lock must still be held after 999 ms of main-looper time and be released at exactly
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(wakeLock.isHeld());
    }

    private int stored() {
        return BackgroundGeolocation.getLocationDAO(context).all().size();
    }

    @Test
    public void enterPostsEventsStoresAndSyncsThenStopsTask() throws Exception {
        // "nowhere" is not a stored geofence, so it gets no GeofenceEvent but an ERROR log naming
        // it, while home and work each get one.
        PowerManager.WakeLock wakeLock = enter("home", "work", "nowhere");

        // One location event is posted for the whole broadcast, even though it carries three ids.
        assertEquals(1, subscriber.locations.size());
        assertEquals(Arrays.asList("home", "work"), subscriber.geofences);
        assertTrue(logs.list.stream().anyMatch(event -> event.getLevel() == Level.ERROR
                && event.getFormattedMessage().contains("nowhere")));

        awaitSyncs();
        JSONArray posted = server.getLocations();
        // Two rows were posted, matching the two known ids, and the first carries the broadcast's
        // latitude of 45.5.
        assertEquals(2, posted.length());
        assertEquals(45.5, posted.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        // The 2xx answer made sync delete what it sent.
        assertEquals(0, stored());
        assertTaskStopsOneSecondLater(wakeLock);
    }

    @Test
    public void autoSyncOffKeepsLocationsStored() throws Exception {
        // The same file TSConfig reads; commit writes synchronously, so the receiver sees autoSync
        // false.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("autoSync", false).commit();

        PowerManager.WakeLock wakeLock = enter("home", "work");

        // With autoSync off, nothing reaches the server and both rows stay stored.
        assertEquals(0, server.getLocations().length());
        assertEquals(2, stored());
        assertTaskStopsOneSecondLater(wakeLock);
    }

    @Test
    public void transitionsThatPersistNothingStillPostEventsAndStopTask() throws Exception {
        // With only an unknown id there is no geofence event, yet the task still stops on time.
        PowerManager.WakeLock wakeLock = enter("nowhere");
        assertTrue(subscriber.geofences.isEmpty());
        assertTaskStopsOneSecondLater(wakeLock);

        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("maxRecordsToPersist", 0).commit();
        wakeLock = enter("home");
        assertEquals(Arrays.asList("home"), subscriber.geofences);
        assertEquals(0, stored());
        assertTaskStopsOneSecondLater(wakeLock);
    }

    @Test
    public void failedSyncKeepsLocationsStored() throws Exception {
        // Without a url, sync fails before queueing, so the one location stays stored.
        SettingsStore.serverUrl = null;
        PowerManager.WakeLock wakeLock = enter("home");
        assertEquals(1, stored());
        assertTaskStopsOneSecondLater(wakeLock);

        // With the server stopped, the post fails with an IOException and both rows stay.
        server.stop();
        SettingsStore.serverUrl = server.getUrl();
        wakeLock = enter("work");
        awaitSyncs();
        assertEquals(2, stored());
        assertTaskStopsOneSecondLater(wakeLock);
    }

    @Test
    public void persistSubscriberWithoutPluginStoresNothing() throws Exception {
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        // With a PersistEvent subscriber but no plugin enabled, no PersistEvent is posted, a WARN
        // is logged and no row is stored.
        EventBus.getDefault().register(persistSubscriber);
        try {
            PowerManager.WakeLock wakeLock = enter("home");

            assertTrue(persistSubscriber.events.isEmpty());
            assertTrue(logs.list.stream().anyMatch(event -> event.getLevel() == Level.WARN));
            assertEquals(0, stored());
            assertTaskStopsOneSecondLater(wakeLock);
        } finally {
            // Unregistered in finally, so a failed assertion does not leave it on the default
            // EventBus for later tests.
            EventBus.getDefault().unregister(persistSubscriber);
        }
    }
}
