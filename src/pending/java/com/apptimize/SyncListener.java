package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class SyncListener
implements DispatchListener {
    final SyncManager owner;
    private static final String tag;

    private SyncListener(SyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void syncLater(ApiActionFactory dispatch, DebugFlags callback) {
        this.syncWith(dispatch, callback, SyncMode.SILENT);
    }

    private ClientState resolveScope(ApiActionFactory dispatch) {
        return this.owner.stateProvider.current().get(dispatch.getType());
    }

    private void submitTask(String key, ResultCallback listener) {
        this.owner.executor.submit(new SubmitTask(this, key, listener));
    }

    private void syncWith(ApiActionFactory dispatch, DebugFlags callback, SyncMode mode) {
        ExperimentConfig config;
        if (!(dispatch instanceof ExperimentConfig)) {
            callback.run();
            return;
        }
        Set<String> keys;
        try {
            config = (ExperimentConfig)dispatch;
            keys = SyncManager.resolveSet(config, this.resolveScope(dispatch));
        }
        catch (ApiException ex) {
            ApptimizeLog.warningForced(SyncManager.logTag, tag, ex);
            if (mode == SyncMode.CALLBACK_ON_ERROR) {
                callback.run();
            }
            return;
        }
        SyncManager.registerKeys(this.owner, keys);
        HashSet<String> toFetch = new HashSet<String>(keys);
        toFetch.removeAll(this.owner.known.keySet());
        if (toFetch.isEmpty()) {
            callback.run();
            if (!BuildFlags2.breakAfterFirst) {
                return;
            }
        }
        AtomicInteger toFetchCount = new AtomicInteger(toFetch.size());
        for (String key : toFetch) {
            this.submitTask(key, new ConfigFetchListener(this, toFetchCount, callback, mode));
            if (!BuildFlags2.breakAfterFirst) continue;
            return;
        }
    }

    @Override
    public void syncNow(ApiActionFactory dispatch, DebugFlags callback) {
        this.syncWith(dispatch, callback, SyncMode.CALLBACK_ON_ERROR);
    }

    SyncListener(SyncManager owner, SyncAccess access) {
        this(owner);
    }


    static {
        // The tag is stored XOR-masked with a five-value repeating key.
        char[] chars = "".toCharArray();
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
