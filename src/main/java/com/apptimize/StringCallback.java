package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference edit for AppEnvironment.registerCallback: stores the given id, or removes it when null.
 */
class StringCallback implements PreferenceEdit {
    final String value;

    StringCallback(String value) {
        this.value = value;
    }

    /**
     * A null id removes the key rather than storing null, so a later read finds no stored id.
     */
    @Override
    public void invoke(SharedPreferences prefs, SharedPreferences.Editor editor) {
        if (value == null) {
            editor.remove(AppEnvironment.stringTable[5]);
        } else {
            editor.putString(AppEnvironment.stringTable[5], value);
        }
    }
}
