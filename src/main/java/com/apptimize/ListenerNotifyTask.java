/*
 * Calls onChanged on each experiment listener of the dispatcher's manager. When shortCircuit is
 * set, it stops after the first listener.
 */
package com.apptimize;

class ListenerNotifyTask extends Describable {
    final ListenerDispatchTask dispatcher;

    ListenerNotifyTask(final ListenerDispatchTask dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        final boolean logs = ControlFlags.shortCircuit;
        for (final ExperimentChangeListener experimentListener : this.dispatcher.manager.experimentListeners) {
            experimentListener.onChanged();
            if (logs) {
                break;
            }
        }
    }
}
