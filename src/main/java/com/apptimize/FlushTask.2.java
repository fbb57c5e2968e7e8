package com.apptimize;

class FlushTask extends Describable
{
    FlushTask(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.refresh();
    }

    final ScreenTracker tracker;
}
