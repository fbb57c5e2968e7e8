/*
 * Captures a key and a boolean at construction; invoke later stages them on the editor it is
 * handed and never reads prefs.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference edit that stores one boolean value under a key.
 */
class PutBooleanTask implements PreferenceEdit {
    final PreferenceStore store;
    final String key;
    final boolean value;

    PutBooleanTask(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Editor changes take effect only once the caller commits them.
        editor.putBoolean(key, value);
    }
}
