/*
 * Wraps one SQLiteDatabase in a transaction that begins in the constructor and ends in close(). It
 * reads settings by key, and event records by row id: the oldest first, or only the newest.
 * Changes made through this connection are kept only if markSuccessful() runs before close(), so
 * every session must be closed on each path, including after an exception.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read side of a DatabaseProvider: one transaction, ended by close().
 */
class DatabaseSession {
    final SQLiteDatabase db;

    DatabaseSession(SQLiteDatabase db) {
        this.db = db;
        // The transaction is open from construction onward, so callers may query at once but must
        // pair every session with close().
        db.beginTransaction();
    }

    /** Returns the stored value of a setting, or null. */
    String get(String key) {
        Cursor cursor = db.query(DatabaseHelper.SETTINGS_TABLE, new String[]{DatabaseHelper.SETTINGS_VALUE},
                DatabaseHelper.SETTINGS_KEY + " = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The most recently stored event record, or null. */
    JSONObject readLastRecord() throws JSONException {
        // Sorting by row id descending with a limit of 1 gives the newest record. A body that does
        // not parse throws JSONException to the caller.
        Cursor cursor = db.query(DatabaseHelper.EVENTS_TABLE, new String[]{DatabaseHelper.EVENTS_BODY}, null, null,
                null, null, DatabaseHelper.EVENTS_ID + " DESC", "1");
        try {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The oldest stored event records, at most limit of them. */
    List<JSONObject> readRecords(int limit) {
        Cursor cursor = db.query(DatabaseHelper.EVENTS_TABLE, new String[]{DatabaseHelper.EVENTS_BODY}, null, null,
                null, null, DatabaseHelper.EVENTS_ID + " ASC", String.valueOf(limit));
        List<JSONObject> records = new ArrayList<JSONObject>();
        try {
            // A body that fails to parse ends the loop. Records read before it are still returned,
            // later ones are left out of this call, and the error is logged.
            while (cursor.moveToNext()) {
                records.add(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            ApptimizeLog.error(EventRecorder.logTag, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return records;
    }

    /** The number of stored event records. */
    int countRecords() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, DatabaseHelper.EVENTS_TABLE);
    }

    void markSuccessful() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
