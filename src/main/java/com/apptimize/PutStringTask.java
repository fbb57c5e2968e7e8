/*
 * Holds a key and a String fixed at construction; invoke stages them on the supplied editor
 * without reading prefs.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference edit that stores one String value under a key.
 */
class PutStringTask implements PreferenceEdit {
    final PreferenceStore store;
    final String key;
    final String value;

    PutStringTask(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // By SharedPreferences rules, putting a null String removes the key.
        editor.putString(key, value);
    }
}
