/*
 * Robolectric tests of SettingsStore and PluginLoader when there is no license key and no plugin
 * meta-data. They check what goes to Android's log, to the library's slf4j logger and out as
 * toasts. A ListAppender is attached to TSLog.logger before each test and detached after it,
 * because the logger is static and would otherwise keep collecting across tests.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    @Before
    public void captureLog() {
        // A logback appender records nothing until it is started.
        logs.start();
        ((Logger) TSLog.logger).addAppender(logs);
    }

    @After
    public void releaseLog() {
        ((Logger) TSLog.logger).detachAppender(logs);
    }

    /**
     * Matches the entries that Robolectric's ShadowLog recorded, by priority and by a substring of
     * the message.
     */
    private boolean androidLogHas(int level, String text) {
        return ShadowLog.getLogs().stream().anyMatch(entry -> entry.type == level && entry.msg.contains(text));
    }

    @Test
    public void initializeWithoutKeyLogsErrorAndToastsOnMainThread() {
        SettingsStore.initialize(context);

        // The box corner from TSLog.header shows that the error was logged in boxed form.
        assertTrue(androidLogHas(Log.ERROR, "╔"));
        // There is no toast before the main looper runs, so the toast is posted rather than shown
        // directly; idling the looper shows it.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void notSupportedWithoutKeyAndCheckRunsAgainEachTime() {
        assertFalse(SettingsStore.isSupported(context));
        // Two calls give two toasts, so a failed check is not cached between calls.
        assertFalse(SettingsStore.isSupported(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pluginEventStoresPluginAndOtherEventsStoreNothing() {
        TSConfig config = TSConfig.getInstance(context);
        String pluginName = Application.BwwDzxgn("");

        // An event other than PLUGIN_EVENT leaves nothing stored, and 0 is getPluginForEvent's
        // default.
        PluginLoader.getInstance().handleEvent(context, PluginLoader.PLUGIN_EVENT + 1);
        assertEquals(0, config.getPluginForEvent(pluginName));

        PluginLoader.getInstance().handleEvent(context, PluginLoader.PLUGIN_EVENT);
        assertEquals(PluginLoader.PLUGIN_EVENT, config.getPluginForEvent(pluginName));
    }

    @Test
    public void pluginNotEnabledBeforeOrAfterRegistrationWithoutMetaData() {
        assertFalse(PluginLoader.getInstance().isEnabled(context));
        // Cleared so that only the events logged by handleEvent are checked below.
        logs.list.clear();

        PluginLoader.getInstance().handleEvent(context, PluginLoader.PLUGIN_EVENT);

        assertFalse(PluginLoader.getInstance().isEnabled(context));
        assertTrue(logs.list.stream().anyMatch(event -> event.getLevel() == Level.ERROR));
    }

    @Test
    public void loadPluginsLogsMissingClassAndBadIdAndGoesOn() throws Exception {
        // Two entries, each logged without stopping the other: a ClassNotFoundException on
        // Android's log and a JSONException attached to a DEBUG event.
        PluginLoader.getInstance().loadPlugins(context, new JSONObject("{\"a\": 1, \"b\": \"x\"}"));

        assertTrue(androidLogHas(Log.ERROR, "ClassNotFoundException"));
        assertTrue(logs.list.stream().anyMatch(event -> event.getLevel() == Level.DEBUG
                && event.getThrowableProxy() != null
                && event.getThrowableProxy().getClassName().equals("org.json.JSONException")));
    }
}
