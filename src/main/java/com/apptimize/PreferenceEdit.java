package com.apptimize;

import android.content.SharedPreferences;

/**
 * An edit of the SDK's SharedPreferences, run by PreferenceStore under the process lock and then committed.
 */
interface PreferenceEdit {
    /**
     * Only changes the editor; the commit is left to PreferenceStore.
     */
    void invoke(SharedPreferences prefs, SharedPreferences.Editor editor);
}
