package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference edit that stores one long value under a key.
 */
class PutLongTask implements PreferenceEdit {
    final PreferenceStore store;
    final String key;
    final long value;

    PutLongTask(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Only stages the value. The store commits it after the edit returns.
        editor.putLong(key, value);
    }
}
