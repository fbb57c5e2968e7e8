package com.apptimize;

import android.app.Activity;

/**
 * Activity lifecycle listener of ScreenTracker while method hooks are active: records whether each created activity passes the activity filter, for the views the hooks report for it.
 */
class BootstrapActivityListener implements ActivityListener {
    final ScreenTracker tracker;

    BootstrapActivityListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Only creation is recorded, and it is recorded before any later event for the same
        // activity.
        tracker.recordActivity(activity, activity);
    }

    /**
     * Started, resumed, paused, stopped, save-state and destroyed events are ignored.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
