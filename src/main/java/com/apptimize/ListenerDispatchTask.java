package com.apptimize;

class ListenerDispatchTask extends Describable {
    final ExperimentManager2 manager;

    ListenerDispatchTask(final ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        SafeRunner.run(ExperimentManager2.TAG, new ListenerNotifyTask(this));
    }
}
