/*
 * Process-wide SQLite helper for locations.db. getInstance creates it once, and the platform calls
 * onCreate on the first open and onUpgrade when DATABASE_VERSION rises.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the locations database and creates its table.
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so it lives for the whole process; ServiceTest resets it between tests.
     */
    private static LocationDatabaseHelper instance;

    public static synchronized LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context instead of the caller's, so the static instance holds
            // no shorter-lived context.
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // locked defaults to 0 and created_at to the insert time, so an insert needs to supply
        // only uuid and json.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT, "
                + "json TEXT, "
                + "locked INTEGER NOT NULL DEFAULT 0, "
                + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored location instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS locations");
        onCreate(db);
    }
}
