/*
 * Carries an id and, when run, queues an IdTaskCall with the dispatcher without waiting for it.
 */
package com.apptimize;

final class IdTask extends Describable {
    final String id;

    IdTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueue(new IdTaskCall(this));
    }
}
