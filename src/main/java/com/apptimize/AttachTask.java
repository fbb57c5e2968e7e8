package com.apptimize;

import android.app.Activity;

/**
 * Run on the UI thread of an Activity: runs the dispatcher's waiting actions against it.
 */
final class AttachTask extends Describable {
    final ActivityDispatcher dispatcher;
    final Activity activity;

    AttachTask(ActivityDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this task; callers are expected to post it to the
        // Activity's UI thread.
        ActivityDispatcher.performAttach(dispatcher, activity);
    }
}
