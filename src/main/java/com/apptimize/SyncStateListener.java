package com.apptimize;

import java.util.Collections;

/**
 * The experiment manager's view of the config engine: a reset refreshes the experiments, a changed snapshot
 * reports enrollments and unenrollments, and the published allocations are committed.
 */
class SyncStateListener implements ChangeListener {
    final ExperimentManager manager;

    SyncStateListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReset() {
        // A reset has no experiment data, so both maps passed in are empty.
        manager.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    @Override
    public void onTransition(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeType reason) {
        // The reason is not used; every transition is diffed the same way.
        manager.diffConfigs(previous, current);
    }

    @Override
    public void onUpdate(boolean cached, ExperimentState metrics) {
        // Called with the published allocations and whether they came from the cache.
        manager.commitState(cached, metrics);
    }
}
