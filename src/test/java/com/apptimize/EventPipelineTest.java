/*
 * Runs the SDK under Robolectric and checks what its event recorder writes to the events table,
 * reading rows back with direct queries on the recorder's database. Records reach the table from
 * the recorder's worker thread and a buffered write tick, so tests either post a marker task to
 * that worker or poll the table or the shadow log with a deadline. Every test begins with start,
 * which sets the debuggable flag before setup, idles the main looper so setup's posted work runs,
 * then captures the controller and recorder. The @After method stops the SDK, drops the remote
 * logger client and forgets the cached flag, so no test inherits another's state.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Event records, from the app's tracks through the record pipeline of an SDK started by Apptimize.setup. */
@RunWith(RobolectricTestRunner.class)
public class EventPipelineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkController sdk;
    private EventRecorder recorder;

    /** Starts the SDK as the app does; a debuggable app runs it in developer mode, with its dashboard client. */
    private void start(boolean debuggable) throws Exception {
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        forgetDebuggable();
        Apptimize.setup(app, "key", new ApptimizeOptions());
        shadowOf(Looper.getMainLooper()).idle();
        sdk = Apptimize.readyInternal;
        // The tracker must be an EventUploader or this cast throws; its owner is the recorder
        // whose worker, database and uploader the tests use.
        recorder = ((EventUploader) Apptimize.tracker).owner;
    }

    /** The SDK reads the app's debuggable flag once per process: forget it, so that the next start reads it. */
    private static void forgetDebuggable() throws Exception {
        Field field = AppEnvironment.class.getDeclaredField("debuggableFlag");
        field.setAccessible(true);
        // The field is static, so the receiver is null; the null value is the state that makes the
        // next read go back to the app flags.
        field.set(null, null);
    }

    @After
    public void stop() throws Exception {
        // Stopping the SDK comes before clearing the client and the flag, so no SDK work is left
        // using them after they are reset.
        StartedSdk.stop();
        RemoteLogger.clearClient();
        forgetDebuggable();
    }

    /**
     * Returns once the worker has run the posted countDown, which lets a test wait for work posted
     * to the worker before it; the assertion fails the test if that takes more than 30 seconds.
     */
    private void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        recorder.worker.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** The stored rows, oldest first, as "sequence type session". */
    private List<String> rows() {
        // SQLite's || joins the three columns into one string, and IFNULL turns a missing session
        // into the text null, so a row compares as for example "1 SESSION null".
        return column(DatabaseHelper.EVENTS_SEQUENCE + " || ' ' || " + DatabaseHelper.EVENTS_TYPE + " || ' ' || IFNULL("
                + DatabaseHelper.EVENTS_SESSION + ", 'null')");
    }

    /** The stored record at index. */
    private JSONObject body(int index) throws Exception {
        // The index follows the same id order as rows(), so body(2) is the record shown third by
        // rows().
        return new JSONObject(column(DatabaseHelper.EVENTS_BODY).get(index));
    }

    private List<String> column(String expression) {
        List<String> rows = new ArrayList<String>();
        // No selection, grouping or having is passed, so every row of the events table is read,
        // ordered by the id column.
        Cursor cursor = recorder.database.getHelper().getReadableDatabase().query(DatabaseHelper.EVENTS_TABLE,
                new String[]{expression}, null, null, null, null, DatabaseHelper.EVENTS_ID);
        try {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a value throws.
            cursor.close();
        }
        return rows;
    }

    /** Waits for the buffer's write tick to store at least count rows. */
    private List<String> awaitRows(int count) throws InterruptedException {
        // After the 10 second deadline the current rows are returned anyway, so a shortfall shows
        // up as a failed assertEquals in the caller rather than here.
        long end = System.currentTimeMillis() + 10000;
        while (rows().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return rows();
    }

    /** Waits for a log line of the tag that holds the text (developer mode logs each line). */
    private static void awaitLog(String tag, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (tag.equals(item.tag) && item.msg.contains(text)) {
                    return;
                }
            }
            // The deadline is checked only after a full scan of the log finds nothing, so a
            // matching line that arrives just in time is still found.
            assertTrue("no log: " + tag + " " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static HttpURLConnection response() throws IOException {
        // A connection that never opens a socket: connect and disconnect do nothing, so
        // handleResponse can be driven without a network.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void trackedEventIsStoredWithItsNameAndTheNextStartGoesOnFromTheLastRecord() throws Exception {
        start(false);
        sdk.setUserId("u1");
        sdk.recordValue("spent", 2.5);
        // Setting the user id stores a SESSION row with no session, then a SESSION_ID row carrying
        // u1, before the tracked value.
        assertEquals(asList("1 SESSION null", "2 SESSION_ID u1", "3 EVENT u1"), awaitRows(3));
        // Field 8 of the stored record's fields holds the event name.
        assertEquals("spent", JsonFields.read(body(2)).getString(8));
        assertEquals("[2.5]", RecordFactory.getAttributes(body(2)).values().toString());

        // the app's process ends without a shutdown; the next start reads the last stored record
        start(false);
        sdk.trackEvent("opened");
        assertEquals("4 EVENT u1", awaitRows(4).get(3));
        assertEquals("opened", JsonFields.read(body(3)).getString(8));
    }

    @Test
    public void goingToTheBackgroundPostsTheStoredRecordsAndAFailedPostKeepsThem() throws Exception {
        start(true);
        sdk.trackEvent("opened");
        sdk.trackEvent("bought");
        drainWorker();
        // Clearing the log first means awaitLog can only match a line written by this post.
        ShadowLog.clear();
        new LifecycleListener(sdk.getManager()).onPaused();
        // the upload address is a blank hidden string: the post ends in the network layer's failure path
        awaitLog(NetworkClient.TAG, PostJsonRequest.class.getSimpleName());
        drainWorker();
        // Both rows are still there after the failed post, with their sequences unchanged.
        assertEquals(asList("1 EVENT null", "2 EVENT null"), rows());
    }

    @Test
    public void shutdownStoresTheBufferedRecords() throws Exception {
        start(false);
        sdk.trackEvent("opened");
        sdk.trackEvent("bought");
        Apptimize.shutdown();
        // Rows are read without waiting, so shutdown has already written the buffered records by
        // the time it returns.
        assertEquals(asList("1 EVENT null", "2 EVENT null"), rows());
    }

    @Test
    public void storedRecordsAreForwardedToTheDashboard() throws Exception {
        start(true);
        // the dashboard has asked for records; its link is not open here, so each one sent is logged
        sdk.getReportingClient().setSending(true);
        sdk.trackEvent("opened");
        awaitLog(SocketConnection.tag, "opened");
    }

    @Test
    public void recordsPastTheQuotaBecomeOneQuotaRecordUntilAnUploadEmptiesTheStore() throws Exception {
        start(false);
        // 1002 events are tracked against a store that holds 1000 rows.
        for (int i = 0; i < 1002; i++) {
            sdk.trackEvent("e");
        }
        drainWorker();
        List<String> rows = awaitRows(1000);
        assertEquals(1000, rows.size());
        assertEquals("999 EVENT null", rows.get(998));
        // The store keeps 999 events and replaces the rest with one QUOTA row at sequence 1000;
        // events 1000 to 1002 leave no row.
        assertEquals("1000 QUOTA null", rows.get(999));

        // The whole stored batch of 1000 is handed over as answered by the stub connection, which
        // empties the store.
        recorder.uploader.handleResponse(recorder.readBatch(1000), response());
        sdk.trackEvent("e");
        drainWorker();
        // Sequences go on after the emptied store: the BATCH row takes 1001 and the new event
        // 1002.
        assertEquals(asList("1001 BATCH null", "1002 EVENT null"), awaitRows(2));
    }

    @Test
    public void aPostedBatchIsClearedAndABatchRecordNamesItsSequences() throws Exception {
        start(false);
        for (int i = 0; i < 3; i++) {
            sdk.trackEvent("e");
        }
        assertEquals(3, awaitRows(3).size());
        // readBatch(2) takes the two oldest rows, sequences 1 and 2.
        recorder.uploader.handleResponse(recorder.readBatch(2), response());
        drainWorker();
        assertEquals(asList("3 EVENT null", "4 BATCH null"), rows());
        assertEquals(1, JsonFields.read(body(1)).getLong(8));
        // In the BATCH row's fields, 8 holds the first sequence of the posted batch (1) and 9 the
        // last (2).
        assertEquals(2, JsonFields.read(body(1)).getLong(9));
    }

    @Test
    public void changingTheUserIdStartsANewSessionId() throws Exception {
        start(false);
        sdk.setUserId("u1");
        sdk.trackEvent("e");
        // Setting the same user id again stores no row; only the change to u2 does, as a SESSION
        // row under u1 followed by a SESSION_ID row for u2.
        sdk.setUserId("u1");
        sdk.setUserId("u2");
        sdk.trackEvent("e");
        assertEquals(asList("1 SESSION null", "2 SESSION_ID u1", "3 EVENT u1", "4 SESSION u1",
                "5 SESSION_ID u2", "6 EVENT u2"), awaitRows(6));
    }

    @Test
    public void flushWaitsForTheWriteInProgress() throws Exception {
        start(false);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            // Holding the queue's monitor on another thread stands for a write that is still
            // running.
            synchronized (recorder.recordQueue) {
                held.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        writer.start();
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // flush returns to the test thread at once; the waiting happens on the worker.
        sdk.getManager().eventLog.flush();
        CountDownLatch after = new CountDownLatch(1);
        recorder.worker.post(after::countDown);
        // The marker posted after flush does not run while the monitor is held, so the worker is
        // blocked behind the flush until the write ends.
        assertFalse(after.await(300, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(after.await(10, TimeUnit.SECONDS));
        writer.join();
    }
}
