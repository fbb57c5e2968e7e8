package com.apptimize;

/**
 * Told by the experiment manager each time its experiments have changed.
 */
interface ExperimentChangeListener {
    /**
     * Listeners are registered through ExperimentManager.addListener, which keeps them in a
     * copy-on-write list.
     */
    void onChanged();
}
