package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata sync driver: fetches the config from the server through the network client, hands a new config
 * to the manager, and syncs again for a new session or when the network comes back after a skipped or failed sync.
 */
class MetadataSync {
    static final String TAG = MetadataSync.class.getSimpleName();
    private static final String[] strings = {"", "", "", "", "", "", ""};
    /**
     * Static, so one switch covers every instance. Volatile because it is written outside any
     * lock.
     */
    private static volatile boolean enabled;

    private final NetworkClient client;
    private final ConfigContext env;
    private final ExperimentManager manager;
    private final String metadataUrl;
    private final Executor executor;
    /**
     * Tag of the last config taken; null asks for the full config.
     */
    private String etag;
    /**
     * Set while a run is under way, so scheduleSync adds no second run.
     */
    private boolean syncing;
    /**
     * A sync is still due after a new session, a failure or offline. Only a taken config or a
     * not-modified answer clears it.
     */
    private boolean pending;

    MetadataSync(NetworkClient client, ConnectivityChecker connectivity, ConfigContext env, ExperimentManager manager,
                    ConfigState configState, String metadataUrl, Executor executor) {
        this.client = client;
        this.env = env;
        this.manager = manager;
        this.metadataUrl = metadataUrl;
        this.executor = executor;
        EnvironmentWatcher watcher = new EnvironmentWatcher(env, executor);
        watcher.target = this;
        connectivity.setWatcher(watcher);
        configState.setListener(this);
    }

    /** Switches the scheduled syncs on or off. */
    static void setEnabled(boolean value) {
        enabled = value;
    }

    /** A new session starts with a sync. */
    void startNewSession() {
        synchronized (this) {
            pending = true;
        }
        // Called outside the lock, since scheduleSync takes the lock itself.
        scheduleSync();
    }

    /** The network is back: runs the sync that was skipped or failed. */
    void onNetworkAvailable() {
        boolean due;
        synchronized (this) {
            due = pending;
        }
        // Nothing is due after a taken config or a not-modified answer, so a network change then
        // causes no fetch.
        if (due) {
            scheduleSync();
        }
    }

    /** The SDK parameters changed: the next fetch asks for the full config. */
    synchronized void reset() {
        etag = null;
    }

    private void scheduleSync() {
        synchronized (this) {
            if (!enabled || syncing) {
                return;
            }
        }
        // The fetch runs on the executor, never on the caller's thread.
        executor.execute(new ConfigRetryTask(this, env));
    }

    /** Fetches the metadata once; true when the server answered or the request was skipped while offline. */
    boolean trySync() {
        String headerValue;
        synchronized (this) {
            syncing = true;
            // Read under the lock together with setting syncing, so the request carries the tag of
            // the last config taken.
            headerValue = etag;
        }
        AtomicBoolean success = new AtomicBoolean(false);
        // urlsHash is the URL's hashCode in hex; for example, a hash of -1 gives "ffffffff".
        client.fetchJson(metadataUrl, headerValue, new MetadataFetchCallback(this, success, Integer.toHexString(metadataUrl.hashCode())));
        // Holds only what the callback set before fetchJson returned.
        return success.get();
    }

    /** A new config came: it goes to the manager, and its tag makes the next fetch conditional. */
    void handleResponse(JSONObject json, HttpURLConnection connection, String urlsHash) {
        // Null when the response has no such header, and then the next fetch asks for the full
        // config.
        String tag = connection.getHeaderField(strings[0]);
        try {
            VersionedConfig config = VersionedConfig.fromJson(json, env);
            // Reached only when the config parsed; on a parse failure both the tag and pending
            // stay as they were.
            synchronized (this) {
                etag = tag;
                pending = false;
            }
            // Other config kinds still update the tag but never reach the manager.
            if (config instanceof ExperimentConfig) {
                manager.applyFetchedTestAsync((ExperimentConfig) config, urlsHash, tag, false);
            }
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, strings[1], e);
        } catch (ApiException e) {
            ApptimizeLog.warning(TAG, strings[2], e);
        }
    }

    /** The request failed: the manager keeps its config and the sync stays due. */
    void handleFailure() {
        synchronized (this) {
            pending = true;
        }
        ApptimizeLog.debug(TAG, strings[3]);
    }

    /** The server's config has not changed. */
    void handleNotModified() {
        synchronized (this) {
            pending = false;
        }
        ApptimizeLog.debug(TAG, strings[4]);
    }

    /** The request was skipped while offline: the sync stays due until the network is back. */
    void handleOffline() {
        synchronized (this) {
            pending = true;
        }
        ApptimizeLog.debug(TAG, strings[5]);
    }

    /** Every try failed: the manager keeps its current config. */
    void handleSyncFailure() {
        ApptimizeLog.warning(TAG, strings[6]);
    }

    /** The sync run is over. */
    synchronized void finishSync() {
        syncing = false;
    }
}
