package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Watches the SDK's connectivity switch: when it goes back online, checks the network off the caller's thread
 * and tells its target.
 */
class EnvironmentWatcher {
    final ConfigContext env;
    private final Executor executor;
    /**
     * volatile, so a target set after construction is seen by the executor's thread.
     */
    volatile MetadataSync target;

    EnvironmentWatcher(ConfigContext env, Executor executor) {
        this.env = env;
        this.executor = executor;
    }

    void check() {
        // Every call queues a new check task; calls are not merged.
        executor.execute(new EnvironmentCheckTask(this, env));
    }
}
