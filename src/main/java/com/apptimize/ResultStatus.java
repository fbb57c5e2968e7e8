package com.apptimize;

/**
 * The last visibility that ActivityLifecycleTracker told its listeners, replayed to listeners added later.
 */
enum ResultStatus {
    UNKNOWN,
    STARTED,
    RESUMED,
    BACKGROUNDED
}
