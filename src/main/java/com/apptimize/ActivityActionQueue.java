package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * ActivityDispatcher's current Activity (held weakly) and the actions waiting to run against it.
 */
final class ActivityActionQueue {
    final ActivityDispatcher dispatcher;
    /**
     * An empty reference makes getActivity give null before setActivity. The weak reference does
     * not keep a finished activity alive.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private final Queue<ActivityAction> actions = new LinkedList<ActivityAction>();

    ActivityActionQueue(ActivityDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    synchronized void setActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    /** Forgets the activity if it is the current one. */
    synchronized void clearActivity(Activity activity) {
        // The check is by identity, so a late clear from an older activity leaves a newer current
        // one in place.
        if (this.activity.get() == activity) {
            this.activity = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getActivity() {
        return activity.get();
    }

    synchronized void addAction(ActivityAction action) {
        actions.add(action);
    }

    /** The next waiting action, or null when there is none or the given activity is no longer the current one. */
    synchronized ActivityAction pollAction(Activity activity) {
        // When the caller's activity is stale, the actions stay queued instead of being dropped.
        if (this.activity.get() != activity) {
            return null;
        }
        return actions.poll();
    }
}
