/*
 * Logs an event name through MethodTracer, then calls onExperimentsProcessed on the listeners in
 * the list given at construction, in list order.
 */
package com.apptimize;

import java.util.List;

/**
 * A Runnable to notify listeners that all experiments have been processed
 */
class ExperimentsProcessedNotifyTask extends Describable {
    final List onExperimentsProcessedListenersCopy;
    final ExperimentManager manager;

    private final static String eventName = "".intern();

    ExperimentsProcessedNotifyTask(final ExperimentManager manager, final List onExperimentsProcessedListenersCopy) {
        this.manager = manager;
        this.onExperimentsProcessedListenersCopy = onExperimentsProcessedListenersCopy;
    }

    @Override
    public void run() {
        // Read once before the loop, so the whole pass follows a single value.
        final boolean logs = ControlFlags.shortCircuit;
        MethodTracer.logMessage(ExperimentsProcessedNotifyTask.eventName);
        // The raw List is cast to the listener type here, so an element of another type throws
        // ClassCastException during iteration.
        for (final Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener : (List<Apptimize.OnExperimentsProcessedListener>) this.onExperimentsProcessedListenersCopy) {
            onExperimentsProcessedListener.onExperimentsProcessed();
            // With shortCircuit set, only the first listener is called; an empty list calls none.
            if (logs) {
                break;
            }
        }
    }
}
