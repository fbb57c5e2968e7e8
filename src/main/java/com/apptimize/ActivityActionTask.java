/*
 * Holds one queued ActivityDispatcher action together with the Activity it should run against, and
 * applies the action to that activity when run.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs one waiting action of ActivityDispatcher against its Activity.
 */
final class ActivityActionTask extends Describable {
    final ActivityDispatcher dispatcher;
    final ActivityAction action;
    /**
     * A strong reference, unlike the weak one ActivityActionQueue keeps, until this task is
     * dropped.
     */
    final Activity activity;

    ActivityActionTask(ActivityDispatcher dispatcher, ActivityAction action, Activity activity) {
        this.dispatcher = dispatcher;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        action.run(activity);
    }
}
