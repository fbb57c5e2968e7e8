package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored-record pipeline of one database: its EventUploader stores records on a worker thread through a
 * buffer written to the database every two seconds and forwards them to the dashboard client; batches of stored
 * records are posted to the server and cleared once posted.
 */
class EventRecorder {
    static final String logTag = EventRecorder.class.getSimpleName();
    static boolean handlerEnabled = true;
    /**
     * The most records one post carries; the oldest are read first.
     */
    static final int BATCH_LIMIT = 100;

    final ConfigContext environment;
    final DatabaseProvider database;
    final Handler worker;
    final EventBuffer recordQueue;
    final EventForwarder eventForwarder;
    final NetworkWaiter connected;
    /** The app process that the records come from. */
    final long appState = Process.myPid();
    final EventUploader uploader;
    private final NetworkClient client;
    private final String uploadUrl;
    private final ScheduledExecutorService flushExecutor;

    EventRecorder(ConfigContext environment, DatabaseProvider database, EventReportingClient dashboard,
                  NetworkClient client, String uploadUrl) {
        this.environment = environment;
        this.database = database;
        this.client = client;
        this.uploadUrl = uploadUrl;
        // start must come before getLooper, which returns null for a thread that is not running.
        HandlerThread thread = new HandlerThread(logTag);
        thread.start();
        this.worker = new Handler(thread.getLooper());
        this.flushExecutor = Executors.newSingleThreadScheduledExecutor();
        // postBatch uses uploader, which is set later in this constructor, so the buffer must not
        // run this callback before construction ends.
        this.recordQueue = EventBuffer.create(database, environment, flushExecutor, new Runnable() {
            @Override
            public void run() {
                postBatch();
            }
        });
        this.eventForwarder = new EventForwarder(dashboard);
        // NetworkWaiter and EventUploader get this before construction ends; fields set after them
        // are not ready yet.
        this.connected = new NetworkWaiter(this);
        this.uploader = new EventUploader(this);
    }

    /** Stamps a record made by the uploader with the current time and elapsed time. */
    void stampTimes(BaseBuilder<?, ?> record) {
        // Wall-clock time, and time since boot, which clock changes do not affect.
        record.setDuration(System.currentTimeMillis());
        record.setDelay(SystemClock.elapsedRealtime());
    }

    /** Stamps a gap record with the time it was found; its own times are set by the caller. */
    void prepareTimedRecord(BaseBuilder<?, ?> record) {
        record.setEndTime(System.currentTimeMillis());
    }

    /** The records stored and still buffered. */
    int countPending() {
        int stored;
        DatabaseSession session = database.getHelper().openSession();
        try {
            stored = session.countRecords();
            // Skipped if reading throws; close still runs in finally.
            session.markSuccessful();
        } finally {
            session.close();
        }
        return stored + recordQueue.pendingCount();
    }

    /**
     * Posts a batch of the oldest stored records; the record pipeline clears the batch once the post has
     * succeeded, and a failed post leaves it stored. Ends the flush that waits for it. Returns the connection of a
     * successful post, or null.
     */
    HttpURLConnection postBatch() {
        try {
            List<JSONObject> batch = readBatch(BATCH_LIMIT);
            // Nothing is stored: no request is made and null is returned. The finally still
            // releases the latch.
            if (batch.isEmpty()) {
                return null;
            }
            AtomicReference<HttpURLConnection> connection = new AtomicReference<HttpURLConnection>();
            // The reference is read right after postJson returns; if it is still null, the batch
            // counts as not posted and stays stored.
            client.postJson(uploadUrl, new JSONArray(batch).toString(), new ConnectionCallback(client, connection));
            HttpURLConnection result = connection.get();
            if (result != null) {
                // Only a successful post hands the batch on for clearing.
                uploader.handleResponse(batch, result);
            }
            return result;
        } finally {
            // In finally, so the waiting flush is released even on an empty batch or an exception.
            uploader.releaseLatch();
        }
    }

    /** The oldest stored records, at most limit of them, as a batch to post. */
    List<JSONObject> readBatch(int limit) {
        DatabaseSession session = database.getHelper().openSession();
        try {
            List<JSONObject> batch = session.readRecords(limit);
            session.markSuccessful();
            return batch;
        } finally {
            session.close();
        }
    }
}
