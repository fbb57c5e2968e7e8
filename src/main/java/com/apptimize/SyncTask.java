package com.apptimize;

/**
 * A task handed to the main thread by TaskDispatcher; the posting thread waits on this object until done is set.
 */
final class SyncTask {
    final Describable task;
    /**
     * Starts false; the posting thread keeps waiting until it is set.
     */
    boolean done;

    SyncTask(Describable task) {
        this.task = task;
    }
}
