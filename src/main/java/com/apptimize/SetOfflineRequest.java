package com.apptimize;

/**
 * Task behind the facade's offline switch: hands the flag to a SetOfflineTask on the dispatcher thread.
 */
class SetOfflineRequest extends Describable {
    final boolean offline;

    SetOfflineRequest(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        // Only forwards; SetOfflineTask on the dispatcher applies the flag.
        TaskDispatcher.enqueue(new SetOfflineTask(this));
    }
}
