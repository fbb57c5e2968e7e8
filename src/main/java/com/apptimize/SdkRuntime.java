package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Where the config engine runs its tasks, and which run of the process (session) its records come from.
 */
class SdkRuntime {
    private final String sessionId = StringUtils.newId();
    /**
     * This is seconds since the epoch; for example, 1,700,000,000,123 ms gives 1,700,000,000. Two
     * runs started in the same second get the same number, and sessionId tells them apart.
     */
    private final int sessionNumber = (int) (System.currentTimeMillis() / 1000);

    /** Runs the task on the executor. */
    void execute(Executor executor, Runnable task) {
        executor.execute(task);
    }

    /** The number of this run of the process: the second it started in. */
    int getSessionNumber() {
        return sessionNumber;
    }

    /** The id of this run of the process, kept with the state records it makes. */
    Object getSessionInfo() {
        return sessionId;
    }
}
