package com.apptimize;

import java.util.Set;

/**
 * Last step of applying a newly received config: unless a later revision was stored meanwhile, stores the record
 * and applies the config; then runs the callback, if any.
 */
class TrackTask extends Describable {
    final ConfigSyncManager manager;
    final int revision;
    final StateRecord record;
    final ExperimentConfig config;
    final ExperimentState metrics;
    final Set<Long> forcedIds;
    final ClientState session;
    final Describable callback;

    TrackTask(ConfigSyncManager manager, int revision, StateRecord record, ExperimentConfig config,
              ExperimentState metrics, Set<Long> forcedIds, ClientState session, Describable callback) {
        this.manager = manager;
        this.revision = revision;
        this.record = record;
        this.config = config;
        this.metrics = metrics;
        this.forcedIds = forcedIds;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The check and the save happen under the manager's lock, so another apply cannot save
        // between them.
        synchronized (manager) {
            StateRecord current = manager.getActiveSnapshot();
            // An equal revision is still applied; only a strictly newer stored one skips this
            // record.
            if (current == null || current.getConfig().getType() <= revision) {
                manager.activeState.save(record);
                ConfigSyncManager.processUpdate(manager, config, metrics, record, forcedIds, session);
            }
        }
        // The callback runs outside the lock and whether or not the record was applied.
        if (callback != null) {
            callback.run();
        }
    }
}
