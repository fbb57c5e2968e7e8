package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper of a DatabaseProvider: creates the tables and opens read sessions and write editors.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onUpgrade does nothing, so raising this version keeps the old tables unchanged.
     */
    private static final int VERSION = 1;

    /** Key/value table of persisted settings (PersistentSettings). */
    static final String SETTINGS_TABLE = "settings";
    /**
     * PRIMARY KEY makes each name unique, which put's CONFLICT_REPLACE relies on to replace the
     * row.
     */
    static final String SETTINGS_KEY = "name";
    static final String SETTINGS_VALUE = "value";

    /** Event records awaiting upload (EventBuffer, EventUploader), oldest first by row id. */
    static final String EVENTS_TABLE = "events";
    /**
     * AUTOINCREMENT never reuses the id of a deleted row, so id order stays insertion order after
     * removeRecords.
     */
    static final String EVENTS_ID = "_id";
    static final String EVENTS_SEQUENCE = "sequence";
    static final String EVENTS_TIMESTAMP = "timestamp";
    static final String EVENTS_SESSION = "session_id";
    static final String EVENTS_TYPE = "type";
    static final String EVENTS_BODY = "body";

    DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" + SETTINGS_KEY + " TEXT PRIMARY KEY, "
                + SETTINGS_VALUE + " TEXT)");
        db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" + EVENTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EVENTS_SEQUENCE + " INTEGER, " + EVENTS_TIMESTAMP + " INTEGER, " + EVENTS_SESSION + " TEXT, "
                + EVENTS_TYPE + " TEXT, " + EVENTS_BODY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens a read session; the caller must close() it. */
    DatabaseSession openSession() {
        // The session begins a transaction at once; close() must follow on every path.
        return new DatabaseSession(getReadableDatabase());
    }

    /** Opens a write editor; nothing is stored unless commit() is called before close(). */
    DatabaseEditor openEditor() {
        // getWritableDatabase may create the file and run onCreate on first use.
        return new DatabaseEditor(getWritableDatabase());
    }
}
