package com.apptimize;

/**
 * Hands the metrics of the newly applied config to each ChangeListener, saying whether the cached state is active.
 */
class PublishTask extends Describable {
    final ConfigSyncManager manager;
    final ExperimentState metrics;
    /** The mode when the task was made: a reset that runs before the task must not change what it publishes. */
    final boolean cached;

    PublishTask(ConfigSyncManager manager, ExperimentState metrics) {
        this.manager = manager;
        this.metrics = metrics;
        this.cached = manager.isCachedMode();
    }

    @Override
    public void run() {
        // The listeners are read when the task runs, so one added after the task was made still
        // gets the update.
        for (ChangeListener listener : manager.listeners) {
            listener.onUpdate(cached, metrics);
        }
    }
}
