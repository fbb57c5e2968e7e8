package com.apptimize;

final class IdTask extends DebugFlags {
    final String id;

    IdTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new IdTaskCall(this));
    }
}
