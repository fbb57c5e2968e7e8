/*
 * A task whose run method does nothing.
 */
package com.apptimize;

class NoopTask extends Describable {
    final ExperimentManager manager;

    NoopTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
