package com.apptimize;

/**
 * The session state of ActivityLifecycleTracker: before the first activity, in the foreground, waiting out the
 * background delay, or in the background.
 */
enum SessionState {
    INITIAL,
    ACTIVE,
    /**
     * Waiting out the background delay before counting as BACKGROUND.
     */
    PENDING_TIMEOUT,
    BACKGROUND
}
