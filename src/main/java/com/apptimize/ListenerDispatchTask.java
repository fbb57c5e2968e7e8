/*
 * Runs a ListenerNotifyTask for this manager through SafeRunner under the experiment manager's
 * tag.
 */
package com.apptimize;

class ListenerDispatchTask extends Describable {
    final ExperimentManager manager;

    ListenerDispatchTask(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        SafeRunner.run(ExperimentManager.TAG, new ListenerNotifyTask(this));
    }
}
