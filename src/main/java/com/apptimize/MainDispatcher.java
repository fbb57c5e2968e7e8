package com.apptimize;

/**
 * The thread that owns the experiment manager's lifecycle count (the main thread): whether the caller is on it,
 * and posting a task to it.
 */
final class MainDispatcher {
    /**
     * Holds no state; both calls go straight to AppEnvironment.
     */
    boolean isCurrentThread() {
        return AppEnvironment.isMainThread();
    }

    void post(Describable task) {
        AppEnvironment.runOnMainThread(task);
    }
}
