package com.apptimize;

/**
 * Task behind the facade's offline switch: hands the flag to a SetOfflineTask on the dispatcher thread.
 */
class OfflineController extends Describable {
    final boolean offline;

    OfflineController(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new SetOfflineTask(this));
    }
}
