/*
 * Prefetches the URL keys that an ExperimentConfig dispatch needs, on behalf of a
 * UrlSetPrefetcher. syncLater and syncNow both call syncWith and differ only in SyncMode:
 * CALLBACK_ON_ERROR runs the callback when key resolution throws, SILENT does not. Any other
 * dispatch type runs the callback at once. Resolved keys are registered with the owner, and each
 * key not yet in owner.known is submitted as a UrlLoader on the owner's executor, with a
 * ConfigFetchListener sharing one counter and the callback.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class SyncListener
implements DispatchListener {
    final UrlSetPrefetcher owner;
    private static final String tag;

    SyncListener(UrlSetPrefetcher owner) {
        this.owner = owner;
    }

    @Override
    public void syncLater(VersionedConfig dispatch, Describable callback) {
        this.syncWith(dispatch, callback, SyncMode.SILENT);
    }

    /**
     * Takes the owner's current client state and sets its revision to the dispatch's type before
     * keys are resolved.
     */
    private ClientState resolveScope(VersionedConfig dispatch) {
        return this.owner.stateProvider.current().withRevision(dispatch.getType());
    }

    private void submitTask(String key, FetchCallback listener) {
        this.owner.executor.submit(new UrlLoader(this, key, listener));
    }

    private void syncWith(VersionedConfig dispatch, Describable callback, SyncMode mode) {
        ExperimentConfig config;
        if (!(dispatch instanceof ExperimentConfig)) {
            callback.run();
            return;
        }
        Set<String> keys;
        try {
            config = (ExperimentConfig)dispatch;
            keys = UrlSetPrefetcher.resolveSet(config, this.resolveScope(dispatch));
        }
        catch (ApiException ex) {
            // The failure is logged as a forced warning, so it shows even outside developer mode,
            // using the masked tag string as the message.
            ApptimizeLog.warningForced(UrlSetPrefetcher.logTag, tag, ex);
            if (mode == SyncMode.CALLBACK_ON_ERROR) {
                callback.run();
            }
            return;
        }
        UrlSetPrefetcher.registerKeys(this.owner, keys);
        HashSet<String> toFetch = new HashSet<String>(keys);
        // Only unknown keys are fetched: resolved {a, b, c} with known {b} leaves {a, c}.
        toFetch.removeAll(this.owner.known.keySet());
        // With nothing to fetch, the callback runs immediately on this thread.
        if (toFetch.isEmpty()) {
            callback.run();
            if (!RecordFactory.breakAfterFirst) {
                return;
            }
        }
        // The counter starts at the number of keys to fetch and one instance is shared by every
        // listener created below.
        AtomicInteger toFetchCount = new AtomicInteger(toFetch.size());
        for (String key : toFetch) {
            this.submitTask(key, new ConfigFetchListener(this, toFetchCount, callback, mode));
            // When RecordFactory.breakAfterFirst is set, only the first key is submitted.
            if (!RecordFactory.breakAfterFirst) continue;
            return;
        }
    }

    @Override
    public void syncNow(VersionedConfig dispatch, Describable callback) {
        this.syncWith(dispatch, callback, SyncMode.CALLBACK_ON_ERROR);
    }


    static {
        // The tag is stored XOR-masked with a five-value repeating key.
        char[] chars = "".toCharArray();
        // Unmasking key for the tag: position 4 falls to the default branch, so mask 113.
        for (int position = 0; position < chars.length; ++position) {
            int mask;
            switch (position % 5) {
                case 0: {
                    mask = 47;
                    break;
                }
                case 1: {
                    mask = 16;
                    break;
                }
                case 2: {
                    mask = 7;
                    break;
                }
                case 3: {
                    mask = 5;
                    break;
                }
                default: {
                    mask = 113;
                }
            }
            chars[position] = (char)(chars[position] ^ mask);
        }
        tag = new String(chars).intern();
    }
}
