package com.apptimize;

/**
 * Hands the metrics of the newly applied config to each ChangeListener, saying whether the cached state is active.
 */
class PublishTask extends Describable {
    final ConfigSyncManager manager;
    final ExperimentState2 metrics;

    PublishTask(ConfigSyncManager manager, ExperimentState2 metrics) {
        this.manager = manager;
        this.metrics = metrics;
    }

    @Override
    public void run() {
        boolean cached = manager.isCachedMode();
        for (ChangeListener listener : manager.listeners) {
            listener.onUpdate(cached, metrics);
        }
    }
}
