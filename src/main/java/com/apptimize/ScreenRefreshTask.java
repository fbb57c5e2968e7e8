/*
 * Defers ScreenTracker.refresh so it runs as a Describable task wherever it is posted.
 */
package com.apptimize;

class ScreenRefreshTask extends Describable
{
    ScreenRefreshTask(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.refresh();
    }

    final ScreenTracker tracker;
}
