/*
 * Looks up one geofence by identifier in the geofences table through the shared SQLiteHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * Reads the stored geofences.
 */
public class GeofenceDAO {
    private final SQLiteHelper db;

    private GeofenceDAO(Context context) {
        db = SQLiteHelper.getInstance(context);
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context);
    }

    /** @return the geofence stored under the identifier, or null. */
    public TSGeofence find(String identifier) {
        // The identifier is bound as an argument, and the column's UNIQUE constraint means at most
        // one row matches; the cursor closes when the block ends.
        try (Cursor cursor = db.getReadableDatabase().query(SQLiteHelper.TABLE_GEOFENCES,
                new String[]{"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The column indexes follow the projection above: identifier, latitude, longitude,
            // radius.
            return new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3));
        }
    }
}
