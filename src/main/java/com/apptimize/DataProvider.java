package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The URL-set side of targeting for the experiment manager: owns the prefetcher, which reads the client state
 * from the listener the manager sets, hands the config engine its sync step and the fetched sets, and gives the
 * engine its environment values.
 */
class DataProvider implements ClientStateSource {
    private final UrlSetPrefetcher prefetcher;
    private final EnvironmentSource syncSource;
    /**
     * volatile so a listener set on one thread is seen on the prefetch threads. current() throws
     * NullPointerException until setListener is called.
     */
    private volatile ClientStateSource listener;

    DataProvider(NetworkClient client, ExecutorService executor, TaskExecutor callbackDispatcher,
                 EnvironmentSource syncSource) {
        // The prefetcher gets this object as its client-state source, so it reads the state
        // through the listener.
        this.prefetcher = new UrlSetPrefetcher(client, this, executor, callbackDispatcher);
        this.syncSource = syncSource;
    }

    /** The source of the client state that URL sets are resolved against (the manager). */
    void setListener(ClientStateSource listener) {
        this.listener = listener;
    }

    @Override
    public ClientState current() {
        return listener.current();
    }

    /** The step that fetches a config's URL sets before the config applies. */
    DispatchListener getUploadTarget() {
        return prefetcher.listener;
    }

    EnvironmentSource getSyncSource() {
        return syncSource;
    }

    /** The fetched string sets by URL. */
    Map<String, Set<String>> getGroups() {
        // The prefetcher's own map is returned, not a copy.
        return prefetcher.known;
    }
}
