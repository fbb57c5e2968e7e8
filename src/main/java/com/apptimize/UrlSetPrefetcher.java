package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Prefetches the URL-keyed string sets that a config's targeting rules name, keeps those fetched by URL, and
 * owns the SyncListener that the config engine calls before a config applies.
 */
class UrlSetPrefetcher {
    static final String logTag = UrlSetPrefetcher.class.getSimpleName();

    final NetworkClient networkClient;
    final ClientStateSource stateProvider;
    final ExecutorService executor;
    final TaskExecutor callbackDispatcher;
    /**
     * URL to fetched set. It is concurrent because fetch results and key registration change it
     * without a shared lock.
     */
    final Map<String, Set<String>> known = new ConcurrentHashMap<>();
    final SyncListener listener;

    UrlSetPrefetcher(NetworkClient networkClient, ClientStateSource stateProvider, ExecutorService executor,
                     TaskExecutor callbackDispatcher) {
        this.networkClient = networkClient;
        this.stateProvider = stateProvider;
        this.executor = executor;
        this.callbackDispatcher = callbackDispatcher;
        // Made after the other fields are set, since the listener is handed this prefetcher.
        this.listener = new SyncListener(this);
    }

    /** The URLs of the string sets that the config's targeting rules need in the given state. */
    static Set<String> resolveSet(ExperimentConfig config, ClientState state) throws ApiException {
        UrlKeyCollector collector = new UrlKeyCollector(state);
        // Finder drives the walk, and the collector's set fills as nodes are visited.
        config.accept(new Finder(collector));
        return collector.getKeys();
    }

    /** Records the URLs the current config needs: sets fetched for other URLs are forgotten. */
    static void registerKeys(UrlSetPrefetcher owner, Set<String> keys) {
        // Removing through the keySet view drops the entries from the map itself. URLs in keys
        // that were not fetched yet are not added here.
        owner.known.keySet().retainAll(keys);
    }

    /** Keeps the set fetched for a URL. */
    void handleFetchResult(String url, Set<String> values) {
        // Replaces any earlier set for the URL. A result that arrives after its URL was dropped is
        // still stored.
        known.put(url, values);
    }
}
