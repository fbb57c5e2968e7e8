package com.apptimize;

/**
 * Task that switches the scheduled metadata syncs on, through an EnableTrackerFlagTask on the dispatcher thread.
 */
class TrackerCallback extends Describable {

    @Override
    public void run() {
        TaskDispatcher.enqueue(new EnableTrackerFlagTask(this));
    }
}
