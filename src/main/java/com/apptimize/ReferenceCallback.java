package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Preference edit for AppEnvironment.loadPersistedValue: reads the stored id again under the process lock.
 */
class ReferenceCallback implements PreferenceEdit {
    final AtomicReference<String> value;

    ReferenceCallback(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Yields null when the key is absent. The editor is not touched, so this edit only reads.
        value.set(prefs.getString(AppEnvironment.stringTable[5], null));
    }
}
