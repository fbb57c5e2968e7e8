package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the experiment manager's uploads of its enrollments, metrics and event log, and posts them to the
 * server: a normal request waits for the upload delay, a sync request goes at once; stop() drops the one waiting.
 */
class UploadScheduler {
    static final String TAG = UploadScheduler.class.getSimpleName();
    private static final String uploadUrl = "";

    private final NetworkClient client;
    private final ScheduledExecutorService executor;
    private final long uploadDelayMillis;
    private ExperimentManager manager;
    private ScheduledFuture<?> pending;
    private boolean shutdown = false;

    UploadScheduler(NetworkClient client, ScheduledExecutorService executor, long uploadDelayMillis) {
        this.client = client;
        this.executor = executor;
        this.uploadDelayMillis = uploadDelayMillis;
    }

    /** The manager whose data this scheduler uploads. */
    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Uploads after the upload delay, unless an upload is already waiting. */
    synchronized void scheduleUpload() {
        // A waiting upload keeps its time, so repeated requests do not push it later.
        schedule(uploadDelayMillis);
    }

    /** Uploads as soon as possible. */
    synchronized void requestSync() {
        if (pending != null && !pending.isDone()) {
            // cancel(false) lets a running upload finish; the cancelled future counts as done, so
            // the immediate upload below is scheduled.
            pending.cancel(false);
        }
        schedule(0);
    }

    /** Drops the upload that is waiting; the next request schedules again. */
    synchronized void stop() {
        if (pending != null) {
            // Clearing pending lets the next request schedule again.
            pending.cancel(false);
            pending = null;
        }
    }

    synchronized void shutdown() {
        // Both steps happen under the lock, so no upload can be scheduled between them.
        stop();
        shutdown = true;
    }

    /**
     * Posts one upload; returns the connection of a successful post, or null when it failed (the caller then
     * keeps the data for the next upload).
     */
    HttpURLConnection upload(List<ConfigGroup> records, StateRecord state, ExperimentState snapshot,
                             Map<String, Object> settings, Map<String, Object> userAttributes,
                             long lastExecutionUploaded, List<EventRecord> events, ExperimentSnapshot config) {
        JSONObject body;
        try {
            JSONArray eventsJson = new JSONArray();
            for (EventRecord event : events) {
                eventsJson.put(event.toJson());
            }
            JSONArray enrolledIds = new JSONArray();
            // Without a config, the enrolled ids are an empty array.
            if (config != null) {
                for (Long id : config.getExperimentIds()) {
                    enrolledIds.put(id);
                }
            }
            body = JsonFields.write(ConfigGroup.listToJson(records), state.toJson(), snapshot.toJson(),
                    JsonUtils.toJsonObject(settings), JsonUtils.toJsonObject(userAttributes), lastExecutionUploaded,
                    eventsJson, enrolledIds);
        } catch (JSONException e) {
            // A body that cannot be built sends nothing and returns null, as a failed post does.
            ApptimizeLog.error(TAG, TAG, e);
            return null;
        }
        AtomicReference<HttpURLConnection> connection = new AtomicReference<HttpURLConnection>();
        client.postJson(uploadUrl, body.toString(), new ConnectionCallback(client, connection));
        // Read right after postJson returns, so it holds a connection only if the callback set one
        // before then.
        return connection.get();
    }

    private void schedule(long delayMillis) {
        // Nothing is scheduled after shutdown, before a manager is attached, or while another
        // upload waits.
        if (shutdown || manager == null || (pending != null && !pending.isDone())) {
            return;
        }
        pending = executor.schedule(new UploadTask(manager), delayMillis, TimeUnit.MILLISECONDS);
    }
}
