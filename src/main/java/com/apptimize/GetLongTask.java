/*
 * Reads one long from the SharedPreferences that PreferenceStore.getPrefs returns for the given
 * context and stores it in a shared AtomicReference, so another thread can collect it once run
 * finishes.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task that reads one long preference from PreferenceStore's SharedPreferences into a reference.
 */
class GetLongTask extends Describable {
    final PreferenceStore store;
    final AtomicReference<Long> ref;
    final Context appContext;
    final String key;
    final long defaultValue;

    GetLongTask(PreferenceStore store, AtomicReference<Long> ref, Context appContext, String key, long defaultValue) {
        this.store = store;
        this.ref = ref;
        this.appContext = appContext;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // The long is boxed on set; SharedPreferences returns defaultValue when the key is absent
        // and throws ClassCastException when the stored type differs.
        ref.set(store.getPrefs(appContext).getLong(key, defaultValue));
    }
}
