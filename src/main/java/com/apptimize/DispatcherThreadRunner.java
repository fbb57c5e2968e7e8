package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * The body of TaskDispatcher's thread: marks the thread as the dispatcher's, lets the starter go on, then runs the
 * queued calls.
 */
final class DispatcherThreadRunner implements Runnable {
    final TaskDispatcher dispatcher;
    final CountDownLatch started;

    DispatcherThreadRunner(TaskDispatcher dispatcher, CountDownLatch started) {
        this.dispatcher = dispatcher;
        this.started = started;
    }

    @Override
    public void run() {
        // currentId and running are set before countDown(), so the starter sees them once its
        // await() returns.
        dispatcher.currentId = Thread.currentThread().getId();
        dispatcher.running = true;
        started.countDown();
        // Runs on this thread only after the starter has been released.
        dispatcher.drainCalls();
    }
}
