package com.apptimize;

/**
 * Runs when a refresh of the experiments has been applied: updates the manager's state, then runs the caller's
 * callback.
 */
class RefreshResultCallback extends Describable {
    final ExperimentManager manager;
    final boolean updateTimestamp;
    final ExperimentState snapshot;
    final Describable callback;

    RefreshResultCallback(ExperimentManager manager, boolean updateTimestamp, ExperimentState snapshot,
                          Describable callback) {
        this.manager = manager;
        this.updateTimestamp = updateTimestamp;
        this.snapshot = snapshot;
        this.callback = callback;
    }

    @Override
    public void run() {
        // State is updated before the callback runs, so the callback sees the new state.
        manager.updateState(updateTimestamp, snapshot);
        callback.run();
    }
}
