package com.apptimize;

import android.app.Activity;

/**
 * A LifecycleListener2 as ActivityLifecycleTracker holds it: each call runs under the crash guard, which leaves
 * the listener's name in the cache file while the call runs, so that a crash inside it blocks the SDK next time.
 */
final class ListenerEntry implements LifecycleListener2 {
    private final PersistentStateCache contextHolder;
    private final LifecycleListener2 listener;

    ListenerEntry(PersistentStateCache contextHolder, LifecycleListener2 listener) {
        this.contextHolder = contextHolder;
        this.listener = listener;
    }

    private boolean enterGuard() {
        if (contextHolder.isActive()) {
            return contextHolder.writeCacheFile(listener.getClass().getName());
        }
        return false;
    }

    private void leaveGuard(boolean guarded) {
        if (guarded) {
            contextHolder.deleteCacheFile();
        }
    }

    @Override
    public void onStarted(Activity activity) {
        boolean guarded = enterGuard();
        listener.onStarted(activity);
        leaveGuard(guarded);
    }

    @Override
    public void onResumed(Activity activity) {
        boolean guarded = enterGuard();
        listener.onResumed(activity);
        leaveGuard(guarded);
    }

    @Override
    public void onPaused() {
        boolean guarded = enterGuard();
        listener.onPaused();
        leaveGuard(guarded);
    }
}
