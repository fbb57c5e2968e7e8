/*
 * Reads one boolean from the SharedPreferences that PreferenceStore.getPrefs returns for the given
 * context and stores it in a shared AtomicReference, so another thread can collect it once run
 * finishes.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task that reads one boolean preference from PreferenceStore's SharedPreferences into a reference.
 */
class GetBooleanTask extends Describable {
    final PreferenceStore store;
    final AtomicReference<Boolean> ref;
    final Context appContext;
    final String key;
    final boolean defaultValue;

    GetBooleanTask(PreferenceStore store, AtomicReference<Boolean> ref, Context appContext, String key, boolean defaultValue) {
        this.store = store;
        this.ref = ref;
        this.appContext = appContext;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // SharedPreferences returns defaultValue when the key is absent and throws
        // ClassCastException when the stored value is not a boolean.
        ref.set(store.getPrefs(appContext).getBoolean(key, defaultValue));
    }
}
