package com.apptimize;

import android.app.Activity;

class ActivityCallbacks2 implements ActivityListener2 {
    final ActivityLifecycleTracker tracker;

    private ActivityCallbacks2(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onStart(final Activity activity) {
        ActivityLifecycleTracker.access$200(this.tracker, activity);
        this.tracker.trackActivity(activity);
    }

    @Override
    public void onPause(Activity activity) {
        this.tracker.addPendingActivity(activity);
    }

    @Override
    public void onStop(Activity activity) {
        this.tracker.trackActivity(activity);
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onAttach(Activity activity) {
        this.onStart(activity);
    }

    @Override
    public void onRemoved(Activity activity) {
        boolean empty = false;
        synchronized(this.tracker) {
            if(!this.tracker.activeActivities.contains(activity)) {
                return;
            }

            this.tracker.activeActivities.remove(activity);
            if(this.tracker.activeActivities.isEmpty()) {
                empty = true;
            }
        }

        if(empty) {
           ActivityLifecycleTracker.access$700(this.tracker, !this.tracker.isCalledFromSdkMethod());
        }
    }

    ActivityCallbacks2(ActivityLifecycleTracker tracker, CallbacksAccessTag tag) {
        this(tracker);
    }
}
