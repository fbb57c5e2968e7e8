package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Applies a dashboard preview of visual changes to the current activity, on the UI thread.
 */
class PreviewAction extends ActivityAction {
    final ScreenTracker tracker;
    final JSONObject json;

    PreviewAction(ScreenTracker tracker, JSONObject json) {
        this.tracker = tracker;
        this.json = json;
    }

    @Override
    void run(Activity activity) {
        // With no current activity, the preview is dropped and not kept for later.
        if (activity != null) {
            tracker.applyConfig(activity, json);
        }
    }
}
