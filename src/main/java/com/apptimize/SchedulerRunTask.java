package com.apptimize;

class SchedulerRunTask extends Describable {
    final ActivityLifecycleTracker tracker;

    SchedulerRunTask(final ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        this.tracker.onBackground();
    }
}
