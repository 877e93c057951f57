/*
 * Keeps each location as its JSON text in the locations table. persist adds one row, all reads
 * every row oldest first, and destroy deletes the rows that a sync has sent.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Stores locations until they are synced.
 */
public class LocationDAO {
    private final SQLiteHelper db;

    private LocationDAO(Context context) {
        db = SQLiteHelper.getInstance(context);
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context);
    }

    /** @return true once the location is stored. */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        try {
            // toJson throws JSONException, for example on a NaN coordinate; the failure is then
            // logged and nothing is stored.
            values.put("json", location.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
        // insert returns -1 on failure, so false means the row was not written.
        return db.getWritableDatabase().insert(SQLiteHelper.TABLE_LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().query(SQLiteHelper.TABLE_LOCATIONS,
                new String[]{"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase database = db.getWritableDatabase();
        // All deletes run in one transaction: either every listed row goes or, if a delete throws,
        // none does. Ids already gone delete nothing, and an empty list commits an empty
        // transaction.
        database.beginTransaction();
        try {
            for (LocationModel location : locations) {
                database.delete(SQLiteHelper.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
