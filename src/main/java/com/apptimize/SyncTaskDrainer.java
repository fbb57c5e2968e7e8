package com.apptimize;

/**
 * Posted to the main looper: runs the tasks that other threads handed to the main thread.
 */
final class SyncTaskDrainer extends Describable {
    final TaskDispatcher dispatcher;

    SyncTaskDrainer(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // Runs on the main looper, so each drained task runs on the main thread.
        dispatcher.drainSyncTasks();
    }
}
