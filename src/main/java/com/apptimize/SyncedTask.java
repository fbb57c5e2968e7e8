package com.apptimize;

/**
 * One link of the chain that hands a newly received config to each DispatchListener in turn (syncLater);
 * after the last one it runs the callback.
 */
class SyncedTask extends Describable {
    final FrozenList<DispatchListener> dispatchers;
    final Describable callback;
    final VersionedConfig config;

    SyncedTask(FrozenList<DispatchListener> dispatchers, Describable callback, VersionedConfig config) {
        this.dispatchers = dispatchers;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        // The end of the chain: every listener has had the config, so the callback runs.
        if (dispatchers.isEmpty()) {
            callback.run();
            return;
        }
        // The head listener gets the config and a task for the rest; with [A, B], A is handed a
        // task that gives B a task ending in the callback.
        dispatchers.head().syncLater(config, ConfigSyncManager.createSyncedTask(config, dispatchers.tail(), callback));
    }
}
