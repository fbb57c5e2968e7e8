/*
 * Applies one edit to the store's SharedPreferences. The modifier gets the prefs and a fresh
 * editor, then the edit is committed synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/**
 * A Runnable to edit a SharedPreference
 */
class PreferenceEditTask extends Describable {
    final PreferenceEdit modifier;
    final PreferenceStore preferenceStore;
    final Context appContext;

    PreferenceEditTask(PreferenceStore preferenceStore, Context appContext, PreferenceEdit modifier) {
        this.preferenceStore = preferenceStore;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = this.preferenceStore.getPrefs(appContext);
        // commit writes to disk on this thread. allowThreadDiskWrites keeps StrictMode from
        // flagging the write, and the finally block restores the old policy even if the modifier
        // throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            this.modifier.invoke(prefs, editor);
            editor.commit();
        } finally { StrictMode.setThreadPolicy(oldPolicy); }
    }
}
