package com.apptimize;

/**
 * How TaskDispatcher.runTask runs a task: at once under the dispatcher's lock (SYNC, ASYNC) or on the main thread.
 */
enum DispatchMode {
    SYNC,
    ASYNC,
    /**
     * The only mode that hands the task to another thread.
     */
    MAIN_THREAD
}
