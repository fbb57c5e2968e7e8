package com.apptimize;

/**
 * A task queued for TaskDispatcher's own thread; done is set once it has run.
 */
final class PendingCall {
    final TaskDispatcher dispatcher;
    final Describable task;
    /**
     * Volatile, so a thread waiting on the call sees done without taking a lock.
     */
    volatile boolean done;

    PendingCall(TaskDispatcher dispatcher, Describable task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }
}
