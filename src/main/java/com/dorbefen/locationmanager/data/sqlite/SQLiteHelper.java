/*
 * Owns the database file that holds the geofences and locations tables, and hands out one helper
 * shared by the DAOs.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's one database: the geofences and the locations waiting for sync.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "locationmanager.db";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOCATIONS = "locations";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by GeofenceDAO and LocationDAO; replaced when a call comes with a different
     * application context.
     */
    private static SQLiteHelper instance;

    private final Context context;

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** One helper for the application; a new application (as in each test) gets its own. */
    public static synchronized SQLiteHelper getInstance(Context context) {
        // Kept as the application context, so the helper never holds an Activity, and compared by
        // identity to decide on reuse.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new SQLiteHelper(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet. identifier is UNIQUE, so
        // inserting a second geofence with the same identifier fails.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier TEXT NOT NULL UNIQUE, latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
