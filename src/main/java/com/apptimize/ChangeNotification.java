/*
 * Carries one snapshot transition and, when run, gives the previous snapshot, the current one and
 * the reason to each listener the sync manager holds.
 */
package com.apptimize;

/**
 * Tells each ChangeListener once that the config snapshot changed, and why.
 */
class ChangeNotification extends Describable {
    final ConfigSyncManager manager;
    final ExperimentSnapshot previous;
    final ExperimentSnapshot current;
    final ChangeType reason;

    ChangeNotification(ConfigSyncManager manager, ExperimentSnapshot previous, ExperimentSnapshot current,
                       ChangeType reason) {
        this.manager = manager;
        this.previous = previous;
        this.current = current;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The manager's listeners are read when run executes, not at construction, so a listener
        // added in between is still told.
        for (ChangeListener listener : manager.listeners) {
            listener.onTransition(previous, current, reason);
        }
    }
}
