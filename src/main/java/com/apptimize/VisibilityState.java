package com.apptimize;

/**
 * The last visibility that ActivityLifecycleTracker told its listeners, replayed to listeners added later.
 */
enum VisibilityState {
    /**
     * No lifecycle callback has been seen yet.
     */
    UNKNOWN,
    STARTED,
    RESUMED,
    BACKGROUNDED
}
