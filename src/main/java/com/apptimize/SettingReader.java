package com.apptimize;

import org.json.JSONException;

/**
 * One persisted setting as PersistentSettings sees it: its key, its current value, and where a loaded value goes.
 */
abstract class SettingReader<T> {
    /**
     * The key the value is stored under.
     */
    abstract String getKey();

    abstract T getValue() throws JSONException;

    /**
     * Receives a value loaded from storage.
     */
    abstract void setValue(T value) throws JSONException;

    /** True when the setting must not be stored (its stored value is then removed). */
    boolean isExcluded() {
        return false;
    }
}
