/*
 * Defers the lifecycle tracker's onBackground call until this task is executed.
 */
package com.apptimize;

class EnterBackgroundTask extends Describable {
    final ActivityLifecycleTracker tracker;

    EnterBackgroundTask(final ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        this.tracker.onBackground();
    }
}
