/*
 * Reads one String from the SharedPreferences that PreferenceStore.getPrefs returns for the given
 * context and stores it in a shared AtomicReference, so another thread can collect it once run
 * finishes.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task that reads one String preference from PreferenceStore's SharedPreferences into a reference.
 */
class GetStringTask extends Describable {
    final PreferenceStore store;
    final AtomicReference<String> ref;
    final Context appContext;
    final String key;
    final String defaultValue;

    GetStringTask(PreferenceStore store, AtomicReference<String> ref, Context appContext, String key, String defaultValue) {
        this.store = store;
        this.ref = ref;
        this.appContext = appContext;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // The reference can end up null when the key is absent and defaultValue is null; a
        // non-String stored value makes SharedPreferences throw ClassCastException.
        ref.set(store.getPrefs(appContext).getString(key, defaultValue));
    }
}
