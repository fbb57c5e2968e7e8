package com.apptimize;

/**
 * Last step of applying a stored config whose snapshot was loaded from the database: runs the callback.
 */
class SourceLoadedTask extends Describable {
    final ConfigSyncManager manager;
    final Describable callback;

    SourceLoadedTask(ConfigSyncManager manager, Describable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs the callback on whatever thread runs this task.
        callback.run();
    }
}
