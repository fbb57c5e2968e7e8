package com.apptimize;

/**
 * Task that switches the scheduled metadata syncs on, through an EnableTrackerFlagTask on the dispatcher thread.
 */
class EnableTrackerTask extends Describable {

    @Override
    public void run() {
        // The flag is set by the queued task, not here on the caller's thread.
        TaskDispatcher.enqueue(new EnableTrackerFlagTask(this));
    }
}
