package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Write side of a DatabaseProvider: one transaction whose changes are kept only if commit() precedes close().
 */
class DatabaseEditor extends DatabaseSession {
    DatabaseEditor(SQLiteDatabase db) {
        super(db);
    }

    void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.SETTINGS_KEY, key);
        values.put(DatabaseHelper.SETTINGS_VALUE, value);
        // CONFLICT_REPLACE turns put into an upsert: a stored key has its row replaced.
        db.insertWithOnConflict(DatabaseHelper.SETTINGS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void remove(String key) {
        // Removing a key that is not stored changes nothing.
        db.delete(DatabaseHelper.SETTINGS_TABLE, DatabaseHelper.SETTINGS_KEY + " = ?", new String[]{key});
    }

    /** Stores event records after those already stored. */
    void write(List<RecordFactory> records) {
        for (RecordFactory record : records) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.EVENTS_SEQUENCE, record.getStartTime());
            values.put(DatabaseHelper.EVENTS_TIMESTAMP, record.getDuration());
            values.put(DatabaseHelper.EVENTS_SESSION, record.getTag());
            values.put(DatabaseHelper.EVENTS_TYPE, record.getType().name());
            try {
                values.put(DatabaseHelper.EVENTS_BODY, record.toJson().toString());
            } catch (JSONException e) {
                // A record that cannot be written as JSON ends the loop. Rows inserted before it
                // stay pending in the open transaction.
                throw new IllegalStateException(e);
            }
            db.insert(DatabaseHelper.EVENTS_TABLE, null, values);
        }
    }

    /** Removes a posted batch: the batch was read oldest first, so its records are the oldest stored ones. */
    void removeRecords(List<JSONObject> records) {
        // Deletes by count, not by id: posting a batch of 3 while ids 1–5 are stored removes ids
        // 1–3. AUTOINCREMENT ids only grow, so the lowest ids are the oldest rows.
        db.execSQL("DELETE FROM " + DatabaseHelper.EVENTS_TABLE + " WHERE " + DatabaseHelper.EVENTS_ID + " IN (SELECT "
                + DatabaseHelper.EVENTS_ID + " FROM " + DatabaseHelper.EVENTS_TABLE + " ORDER BY "
                + DatabaseHelper.EVENTS_ID + " ASC LIMIT ?)", new Object[]{records.size()});
    }

    void commit() {
        // Only marks the transaction; the writes are kept when close() ends it.
        markSuccessful();
    }
}
