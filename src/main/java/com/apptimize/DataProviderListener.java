package com.apptimize;

/**
 * Gives the URL-set prefetcher the experiment manager's current client state.
 */
class DataProviderListener implements ClientStateSource {
    final ExperimentManager manager;

    DataProviderListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public ClientState current() {
        return manager.getSnapshot();
    }
}
