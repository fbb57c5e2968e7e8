package com.apptimize;

import android.app.Activity;

/**
 * A ForegroundListener as ActivityLifecycleTracker holds it: each call runs under the crash guard, which leaves
 * the listener's name in the cache file while the call runs, so that a crash inside it blocks the SDK next time.
 */
final class ListenerEntry implements ForegroundListener {
    private final PersistentStateCache crashGuard;
    private final ForegroundListener listener;

    ListenerEntry(PersistentStateCache crashGuard, ForegroundListener listener) {
        this.crashGuard = crashGuard;
        this.listener = listener;
    }

    /**
     * True only when this call wrote the file, so leaveGuard deletes only a file this call wrote.
     */
    private boolean enterGuard() {
        if (crashGuard.isActive()) {
            return crashGuard.writeCacheFile(listener.getClass().getName());
        }
        return false;
    }

    private void leaveGuard(boolean guarded) {
        if (guarded) {
            crashGuard.deleteCacheFile();
        }
    }

    /**
     * Not in a finally: if the listener throws, the file stays behind and marks the crash for next
     * time.
     */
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
