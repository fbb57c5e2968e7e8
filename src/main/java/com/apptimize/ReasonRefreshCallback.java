package com.apptimize;

/**
 * Runs when a refresh made for a reason (changed or cleared settings) has been applied: logs the reason.
 */
class ReasonRefreshCallback extends Describable {
    final ExperimentManager2 manager;
    final String reason;

    ReasonRefreshCallback(ExperimentManager2 manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        ApptimizeLog.debug(ExperimentManager2.TAG, reason);
    }
}
