package com.apptimize;

/**
 * One link of the chain that hands the stored config to each DispatchListener in turn (syncNow);
 * after the last one it runs the callback.
 */
class ImmediateTask extends Describable {
    final FrozenList<DispatchListener> dispatchers;
    final Describable callback;
    final VersionedConfig config;

    ImmediateTask(FrozenList<DispatchListener> dispatchers, Describable callback, VersionedConfig config) {
        this.dispatchers = dispatchers;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        // End of the chain: with no listeners left, the callback runs on this thread.
        if (dispatchers.isEmpty()) {
            callback.run();
            return;
        }
        // The head gets the rest of the chain as its callback, so a listener that never runs it
        // stops the chain there.
        dispatchers.head().syncNow(config, ConfigSyncManager.createImmediateTask(config, dispatchers.tail(), callback));
    }
}
