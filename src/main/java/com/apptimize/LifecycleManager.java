package com.apptimize;

import android.app.Activity;

/**
 * Counts the started activities (told by ActivityLifecycleListener) and, once the last one has stopped, runs its
 * delegate on the main thread (DelegateInvokeTask), unless an activity has started again by then.
 */
final class LifecycleManager {
    private final Runnable delegate;
    /**
     * Guarded by this; never drops below zero.
     */
    private int startedCount = 0;

    LifecycleManager(ActivityCallbacks callbacks, Runnable delegate) {
        this.delegate = delegate;
        callbacks.addListener(new ActivityLifecycleListener(this));
    }

    synchronized void handleActivityStarted(Activity activity) {
        startedCount++;
    }

    void handleActivityStopped(Activity activity) {
        synchronized (this) {
            // A stop seen without its start leaves the count at zero.
            if (startedCount > 0) {
                startedCount--;
            }
            if (startedCount != 0) {
                return;
            }
        }
        // Posted outside the lock; invokeDelegate checks again because an activity may start
        // before the task runs.
        AppEnvironment.runOnMainThread(new DelegateInvokeTask(this));
    }

    void invokeDelegate() {
        synchronized (this) {
            if (startedCount != 0) {
                return;
            }
        }
        // Runs outside the lock, so the delegate can call back into this object.
        delegate.run();
    }
}
