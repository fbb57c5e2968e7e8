/*
 * Replays the create and resume callbacks for one activity through the lifecycle forwarder, so
 * that activity is reported as created and then resumed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends Describable {
    final ActivityObserver observer;
    final ActivityLifecycleForwarder wrapper;
    final Activity activity;

    ActivityResumeTask(ActivityObserver observer, ActivityLifecycleForwarder wrapper, Activity activity) {
        this.observer = observer;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // There is no saved state to replay, so null is passed as the Bundle.
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
