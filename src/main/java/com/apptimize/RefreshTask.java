/*
 * Sends a reset to every listener registered on the ConfigSyncManager, in the list's iteration
 * order, when run.
 */
package com.apptimize;

/**
 * Tells each ChangeListener to start over (onReset).
 */
class RefreshTask extends Describable {
    final ConfigSyncManager manager;

    RefreshTask(ConfigSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ChangeListener listener : manager.listeners) {
            listener.onReset();
        }
    }
}
