package com.apptimize;

/**
 * Gives the URL-set prefetcher the experiment manager's current client state.
 */
class ManagerStateSource implements ClientStateSource {
    final ExperimentManager manager;

    ManagerStateSource(ExperimentManager manager) {
        this.manager = manager;
    }

    /**
     * Asks the manager on every call; nothing is cached here.
     */
    @Override
    public ClientState current() {
        return manager.getSnapshot();
    }
}
