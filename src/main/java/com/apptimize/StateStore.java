package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current state record of the config engine and persists it in a database, so that a new process
 * starts from it. A record that cannot be read back is dropped.
 */
class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();
    private static final String[] strings = {"", "", ""};

    private final DatabaseProvider database;
    private final ConfigContext config;
    private StateRecord record;

    /** Opens the store on the database and reads its persisted record (cache: whether it is the cached store). */
    StateStore(DatabaseProvider database, ConfigContext config, boolean cache) {
        this.database = database;
        this.config = config;
        // The constructor reads the database; a missing or unreadable record leaves the store
        // empty.
        this.record = read();
    }

    /** The current record, or null when there is none. */
    synchronized StateRecord getRecord() {
        return record;
    }

    /** Makes the record the current one and persists it. */
    synchronized void save(StateRecord record) {
        // The in-memory record is replaced before writing and stays even if serialising fails.
        this.record = record;
        try {
            write(record.toJson().toString());
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, strings[0], e);
            config.getErrorReporter().report(ErrorCode.STATE_SERIALIZATION, e);
        }
    }

    /** Reads the persisted record again, taking what another process may have saved. */
    synchronized void refresh() {
        // Replaces the current record, with null when nothing readable is stored.
        record = read();
    }

    /** Returns the store to its empty initial state. */
    synchronized void restore() {
        record = null;
        // Removes the stored value, so a new process also starts empty.
        write(null);
    }

    private StateRecord read() {
        // One session per read, closed even when get throws.
        DatabaseSession session = database.getHelper().openSession();
        String value;
        try {
            value = session.get(strings[1]);
            session.markSuccessful();
        } finally {
            session.close();
        }
        if (value == null) {
            return null;
        }
        try {
            return StateRecord.fromJson(new JSONObject(value), config);
        } catch (JSONException | ApiException e) {
            ApptimizeLog.warning(TAG, strings[2], e);
            return null;
        }
    }

    private void write(String value) {
        DatabaseEditor editor = database.getHelper().openEditor();
        try {
            if (value != null) {
                editor.put(strings[1], value);
            } else {
                editor.remove(strings[1]);
            }
            // The editor is closed even if commit throws.
            editor.commit();
        } finally {
            editor.close();
        }
    }
}
