package com.apptimize;

/**
 * Gives the URL-set prefetcher the experiment manager's current client state.
 */
class DataProviderListener implements ClientStateSource {
    final ExperimentManager2 manager;

    DataProviderListener(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public ClientState current() {
        return manager.getSnapshot();
    }
}
