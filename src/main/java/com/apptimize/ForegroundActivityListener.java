/*
 * Feeds activity lifecycle callbacks into an ActivityLifecycleTracker. Created, started and
 * resumed activities are tracked; created and resumed ones are also removed from the pending set,
 * and paused ones are added to it. A stop removes the activity from activeActivities and, when
 * none remain, schedules a timeout.
 */
package com.apptimize;

import android.app.Activity;

class ForegroundActivityListener implements ActivityListener {
    final ActivityLifecycleTracker tracker;

    ForegroundActivityListener(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        this.tracker.removePendingActivity(activity);
        this.tracker.trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.addPendingActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.tracker.trackActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Creation is handled exactly like a resume.
        this.onActivityResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean empty = false;
        // The membership check, removal and emptiness test run together under the tracker's
        // monitor; the timeout is scheduled after the lock is released.
        synchronized(this.tracker) {
            if(!this.tracker.activeActivities.contains(activity)) {
                // An activity that was never tracked, or was already removed, changes nothing and
                // schedules no timeout.
                return;
            }

            this.tracker.activeActivities.remove(activity);
            if(this.tracker.activeActivities.isEmpty()) {
                empty = true;
            }
        }

        if(empty) {
           // Passes true only when the call does not come from an SDK method.
           this.tracker.scheduleTimeout(!this.tracker.isCalledFromSdkMethod());
        }
    }
}
