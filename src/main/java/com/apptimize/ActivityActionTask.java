package com.apptimize;

import android.app.Activity;

/**
 * Runs one waiting action of ActivityDispatcher against its Activity.
 */
final class ActivityActionTask extends Describable {
    final ActivityDispatcher dispatcher;
    final ActivityListener action;
    final Activity activity;

    ActivityActionTask(ActivityDispatcher dispatcher, ActivityListener action, Activity activity) {
        this.dispatcher = dispatcher;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        action.onActivityResumed(activity);
    }
}
