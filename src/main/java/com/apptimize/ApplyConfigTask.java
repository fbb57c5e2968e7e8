package com.apptimize;

import java.util.Set;

/**
 * Last step of applying the stored config again: applies it unless a later revision was stored meanwhile,
 * then runs the callback.
 */
class ApplyConfigTask extends Describable {
    final ConfigSyncManager manager;
    final VersionedConfig config;
    final ExperimentState metrics;
    final StateRecord record;
    final Set<Long> forcedIds;
    final ClientState session;
    final Describable callback;

    ApplyConfigTask(ConfigSyncManager manager, VersionedConfig config, ExperimentState metrics, StateRecord record,
                    Set<Long> forcedIds, ClientState session, Describable callback) {
        this.manager = manager;
        this.config = config;
        this.metrics = metrics;
        this.record = record;
        this.forcedIds = forcedIds;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        // If applyIfNewer throws, the callback does not run.
        ConfigSyncManager.applyIfNewer(manager, config, metrics, record, forcedIds, session);
        // Otherwise the callback runs whether or not the config was applied.
        callback.run();
    }
}
