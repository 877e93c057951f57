/*
 * Holds the library's shared slf4j logger, plus string helpers that frame messages in box-drawing
 * lines or prefix them with WARNING: or ERROR:. setLogLevel maps 0..5 onto logback levels and
 * clamps out-of-range values, so -2 gives OFF and 9 gives TRACE. It casts the logger, so slf4j
 * must be bound to logback.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.LoggerFactory;

/**
 * The library's log: an slf4j logger, and the helpers that shape its boxed messages.
 */
public class TSLog {
    public static final org.slf4j.Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
    private static final String RULE = "════════════════════════════════════════════════";

    /** Days of log history to keep. The library logs to the console only, so no file is pruned by it. */
    private static int maxHistory;

    /**
     * header("Sync") gives a newline, a top rule, the line "║ Sync" and a divider rule, each
     * ending in a newline.
     */
    public static String header(String title) {
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String message) {
        return "WARNING: " + message;
    }

    public static String error(String message) {
        return "ERROR: " + message;
    }

    /** 0 logs nothing, 5 logs everything. */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
