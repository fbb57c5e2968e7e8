package com.apptimize;

/**
 * Runs when a refresh made for a reason (changed or cleared settings) has been applied: logs the reason.
 */
class ReasonRefreshCallback extends Describable {
    final ExperimentManager manager;
    final String reason;

    ReasonRefreshCallback(ExperimentManager manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Only a debug log; the refresh has already been applied when this runs.
        ApptimizeLog.debug(ExperimentManager.TAG, reason);
    }
}
