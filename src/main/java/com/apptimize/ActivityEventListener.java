package com.apptimize;

import android.app.Activity;

/**
 * Activity lifecycle listener of ScreenTracker: a resumed activity gets its screen's changes, a paused one hands back its screen, and a destroyed one is let go.
 */
class ActivityEventListener implements ActivityListener {
    final ScreenTracker tracker;

    ActivityEventListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume registers the activity, so its screen's changes are applied again after
        // every pause.
        tracker.registerActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing hands the views back; a later resume registers them again.
        tracker.detachActivityViews(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only destroy releases the activity from the tracker; stop leaves it registered.
        tracker.unregisterActivity(activity);
    }
}
