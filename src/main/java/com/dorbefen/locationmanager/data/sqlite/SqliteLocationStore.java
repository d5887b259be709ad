/*
 * Stores location JSON in one SQLite table behind the LocationDatabase interface, with a lock flag
 * that lets a caller take a batch of rows, work on them, then unlock or delete them. Each public
 * method except close first goes through getDatabase, which lazily opens or reopens the shared
 * writable connection from LocationDatabaseHelper, and most then synchronize on that connection
 * object so concurrent callers serialize their work. Most writes run inside a transaction that is
 * marked successful before it is ended. Table, column and clause text, and log messages, come from
 * StringDecoder.decrypt at the point of use rather than from constants.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of LocationDatabase using SQLite.
 */
public class SqliteLocationStore implements LocationDatabase {

    private static final String tag = StringDecoder.decrypt("");

    /**
     * Cached connection, null until the first successful open; methods fetch it through
     * getDatabase instead of reading the field so a closed handle gets replaced.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Opening here makes an open failure show up in the log at construction; a failure leaves the
     * field null and the next getDatabase call tries again.
     */
    public SqliteLocationStore(Context context) {
        this.context = context;
        getDatabase(); // Pre-open connection
    }

    /**
     * @return {SQLiteDatabase} Cached writable database, re-opened when it is missing or closed
     */
    private SQLiteDatabase getDatabase() {
        // Reopens after close() or any other closing, so callers get an open handle whenever the
        // helper can provide one.
        if ((database == null) || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.ok(StringDecoder.decrypt(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.error(StringDecoder.decrypt(""));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public void open() {
        // Only forces the lazy open so later calls find the connection ready.
        getDatabase();
    }

    /**
     * @return {boolean} true when the database cannot be opened or fails its integrity check
     */
    @Override
    public boolean check() {
        SQLiteDatabase db = getDatabase();
        return (db == null) || !db.isDatabaseIntegrityOk();
    }

    /**
     * @return List<LocationRecord> of every location stored in the table
     */
    @Override
    public List<LocationRecord> all() {
        Cursor cursor = null;
        SQLiteDatabase db;
        List<LocationRecord> data = new ArrayList<>();
        db = getDatabase();
        // Locking on the connection keeps this read from interleaving with the writes of this
        // class on the same connection object.
        synchronized (db) {
            try {
                // No selection, ordering or limit is passed, so every row comes back in SQLite's
                // default order, each turned into a LocationRecord by cursorToRecord.
                cursor = db.query(false, StringDecoder.decrypt(""), null, null, null, null, null, null, null);

                while (cursor.moveToNext()) {
                    data.add(this.cursorToRecord(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even when converting a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return data;
    }

    /**
     * @return List<LocationRecord> of the selected locations, which are marked locked afterwards.
     */
    @Override
    public List<LocationRecord> allWithLocking() {
        Cursor cursor = null;
        SQLiteDatabase db;
        List<LocationRecord> data = new ArrayList<>();

        db = getDatabase();
        synchronized (db) {
            try {
                // The selection is decoded text with no bound arguments; the rows it matches are
                // both returned and, below, flagged as locked.
                cursor = db.query(false, StringDecoder.decrypt(""),
                        null,
                        StringDecoder.decrypt(""), null, null, null,
                        null,
                        null
                );

                List<Integer> ids = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // Column 0 is read as the id because the null column list returns all table
                    // columns in table order, so this relies on the id being the first column.
                    ids.add(cursor.getInt(0));
                    data.add(this.cursorToRecord(cursor));
                }

                // The collected ids are joined with a decoded separator and wrapped in decoded
                // text to form the where clause; the number of changed rows is only logged, not
                // checked.
                ContentValues values = new ContentValues();
                values.put(StringDecoder.decrypt(""), 1);
                int affected = db.update(StringDecoder.decrypt(""), values, StringDecoder.decrypt("") + TextUtils.join(StringDecoder.decrypt(""), ids) + StringDecoder.decrypt(""), null);
                TSLog.ok(StringDecoder.decrypt("") + affected + StringDecoder.decrypt(""));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return data;
    }

    /**
     * Marks a single record un-locked
     *
     * @param record {LocationRecord}
     */
    @Override
    public boolean unlock(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            // The record id is bound as the single argument of the decoded clause; success means
            // exactly one row changed, so an id no longer in the table yields false.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecoder.decrypt(""), 0);

            int affected = db.update(StringDecoder.decrypt(""),
                    values,
                    StringDecoder.decrypt(""),
                    new String[]{record.id.toString()}
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.ok(StringDecoder.decrypt("") + record.uuid);
            return affected == 1;
        }
    }

    /**
     * Marks a collection of records un-locked
     *
     * @param data {List<LocationRecord>}
     */
    @Override
    public boolean unlock(List data) {
        SQLiteDatabase db = getDatabase();
        List<Integer> ids = new ArrayList<>();
        // The raw List is cast element by element, so a non-LocationRecord element throws
        // ClassCastException before any write happens.
        for (LocationRecord record : (List<LocationRecord>) data) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecoder.decrypt(""), 0);
        synchronized (db) {
            db.beginTransaction();
            int affected = db.update(StringDecoder.decrypt(""), values, StringDecoder.decrypt("") + TextUtils.join(StringDecoder.decrypt(""), ids) + StringDecoder.decrypt(""), null);
            // Success compares the changed count with the list size: three records of which the
            // update changes only two gives 2 against 3, so false, yet the transaction is still
            // committed.
            boolean success = (affected == data.size());
            if (success) {
                TSLog.ok(StringDecoder.decrypt("") + affected + StringDecoder.decrypt(""));
            } else {
                TSLog.error(StringDecoder.decrypt("") + affected + StringDecoder.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;
        }
    }

    /**
     * Marks all locked records un-locked
     */
    @Override
    public boolean unlockAll() {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decrypt(""), 0);
            // A null where clause updates every row whatever its current flag, and true is
            // returned without looking at the count.
            db.update(StringDecoder.decrypt(""), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    /**
     * Insert a location into DB
     *
     * @param json {JSONObject} Raw JSON location
     */
    @Override
    public boolean persist(JSONObject json, int max) {
        SQLiteDatabase db = getDatabase();

        // Values are built before taking the lock; if the JSON lacks a field read in
        // toContentValues the values are partial.
        ContentValues values = this.toContentValues(json);
        String uuid = "";

        long rowId = -1;

        synchronized (db) {
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, which the rowId
            // check below depends on.
            rowId = db.insert(StringDecoder.decrypt(""), null, values);
            try {
                // The uuid is read only for the log line; a missing key is printed and does not
                // change the result.
                uuid = json.getString(StringDecoder.decrypt(""));
                TSLog.ok(StringDecoder.decrypt("") + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Trimming runs after the commit and outside this lock, only for a successful insert, and
        // only when max is zero or above, so a negative max turns it off.
        if (rowId > -1) {
            if (max >= 0) {
                deleteRecord(max);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes rows using a clause made by placing max between two decoded pieces; because max is
     * an int, the concatenation adds only digits and perhaps a minus sign. It takes its own lock
     * and transaction, separate from the insert in persist.
     */
    public void deleteRecord(int max) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();

            TSLog.ok(StringDecoder.decrypt("") + max);
            String whereClause = StringDecoder.decrypt("") + max + StringDecoder.decrypt("");

            db.delete(StringDecoder.decrypt(""), whereClause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int daysToPersist) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();

            TSLog.ok(StringDecoder.decrypt("") + daysToPersist + StringDecoder.decrypt(""));
            // daysToPersist enters the delete clause by concatenation the same way max does in
            // deleteRecord, and the number of deleted rows is not checked.
            String whereClause = StringDecoder.decrypt("") + daysToPersist + StringDecoder.decrypt("");
            db.delete(StringDecoder.decrypt(""), whereClause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Delete a single record from DB
     *
     * @param record {LocationRecord}
     */
    @Override
    public boolean destroy(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // The id is bound as an argument; the warning branch covers a record no longer
            // present, and true means exactly one row was removed.
            int affected = db.delete(StringDecoder.decrypt(""), StringDecoder.decrypt(""), new String[]{record.id.toString()});
            if (affected == 1) {
                TSLog.ok(StringDecoder.decrypt("") + record.uuid);
            } else {
                TSLog.warning(StringDecoder.decrypt("") + record.uuid);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return (affected == 1);
        }
    }

    /**
     * Delete a series of LocationRecord instances from DB and mark them deleted.
     *
     * @param data {List<LocationRecord>}
     */
    @Override
    public void destroy(List data) {
        SQLiteDatabase db = getDatabase();
        List<Integer> ids = new ArrayList<>();
        for (LocationRecord record : (List<LocationRecord>) data) {
            ids.add(record.id);
        }
        synchronized (db) {
            db.beginTransaction();
            int affected = db.delete(StringDecoder.decrypt(""), StringDecoder.decrypt("") + TextUtils.join(StringDecoder.decrypt(""), ids) + StringDecoder.decrypt(""), null);
            // Records are flagged deleted in memory only when the count matches the list size; on
            // a mismatch none are flagged, even if some rows went, though the delete is still
            // committed.
            if (affected == data.size()) {
                TSLog.ok(StringDecoder.decrypt("") + affected + StringDecoder.decrypt(""));
                for (LocationRecord record : (List<LocationRecord>) data) {
                    record.deleted = true;
                }
            } else {
                TSLog.warning(StringDecoder.decrypt("") + affected + StringDecoder.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    /**
     * Delete entire location table
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row, and the method reports true regardless of
            // what was removed.
            db.delete(StringDecoder.decrypt(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * @return {int} first column of the first row returned by the count query
     */
    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();

        Cursor cursor = null;

        int count = 0;

        // The decoded query runs without arguments, and the first column of its first row is taken
        // as the count.
        String query = StringDecoder.decrypt("");

        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                // The result of moveToFirst is not checked, so getInt(0) needs the query to return
                // at least one row.
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
        return count;
    }

    @Override
    public void close() {
        // Only an open connection is closed, so repeated calls do nothing; any later method call
        // reopens the connection through getDatabase.
        if ((database != null) && database.isOpen()) {
            TSLog.info(StringDecoder.decrypt(""));
            database.close();
        }
    }

    /**
     * Column positions are looked up by decoded name for every row, and each record keeps a
     * reference to this store.
     */
    private LocationRecord cursorToRecord(Cursor cursor) {
        return new LocationRecord(this,
                cursor.getInt(cursor.getColumnIndex(StringDecoder.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decrypt("")))
        );
    }

    /**
     * Builds the row from the whole JSON text, one string field read from the JSON, and a zero; if
     * getString throws, the first value stays, the zero is never added, and the error is only
     * logged.
     */
    private ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();

        try {
            values.put(StringDecoder.decrypt(""), json.toString());
            values.put(StringDecoder.decrypt(""), json.getString(StringDecoder.decrypt("")));
            values.put(StringDecoder.decrypt(""), 0);
        } catch (JSONException e) {
            TSLog.error(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }
}
