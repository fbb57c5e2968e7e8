package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference edit that removes every value of PreferenceStore's SharedPreferences.
 */
class ClearTask implements PreferenceEdit {
    final PreferenceStore store;

    ClearTask(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // This only stages the removal. Nothing is removed until the editor is applied or
        // committed.
        editor.clear();
    }
}
