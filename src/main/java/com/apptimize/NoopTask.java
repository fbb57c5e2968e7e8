package com.apptimize;

class NoopTask extends Describable {
    final ExperimentManager2 manager;

    NoopTask(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
