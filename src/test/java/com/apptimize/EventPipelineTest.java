package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventPipelineTest {
    private EventRecorder recorder;
    private EventLog eventLog;

    @Before
    public void setUp() throws Exception {
        ConfigContext ctx = new ConfigContext(new EventManager(), new PropertyStore(),
                new ApptimizeController(new EventManager()));
        NetworkClient client = new NetworkClient(new Settings(), new Random(1), new AppInfo("d", "1"), "key", ctx,
                new ConnectivityChecker());
        // the upload URL that the SDK's start sequence gives (its server strings are blank)
        recorder = new EventRecorder(ctx, new DatabaseProvider(RuntimeEnvironment.getApplication(), "t"), null, client, "");
        eventLog = new EventLog(ctx.getClock(), recorder.uploader, "guid");
    }

    @After
    public void tearDown() throws Exception {
        recorder.uploader.stop();
        recorder.recordQueue.stopFlushing();
        recorder.worker.getLooper().quitSafely();
    }

    private void track(RecordPriority priority) {
        DefaultPlainBuilder record = new DefaultPlainBuilder(RecordType.ATTRIBUTES);
        recorder.persistNode(record);
        recorder.uploader.handleRecord(record, priority);
    }

    private void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        recorder.worker.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** The stored rows, oldest first, as "sequence type session". */
    private List<String> rows() {
        return column(DatabaseHelper.EVENTS_SEQUENCE + " || ' ' || " + DatabaseHelper.EVENTS_TYPE + " || ' ' || IFNULL("
                + DatabaseHelper.EVENTS_SESSION + ", 'null')");
    }

    private List<String> column(String expression) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = recorder.database.getHelper().getReadableDatabase().query(DatabaseHelper.EVENTS_TABLE,
                new String[]{expression}, null, null, null, null, DatabaseHelper.EVENTS_ID);
        try {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Waits for the buffer's write tick to store at least count rows. */
    private List<String> awaitRows(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (rows().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return rows();
    }

    private static HttpURLConnection response() throws IOException {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void trackedEventBecomesStoredRecordWithSequenceTimeAndSession() throws Exception {
        long start = System.currentTimeMillis();
        eventLog.logEvent("opened", EventPayload.CUSTOM, null);
        eventLog.logEvent("purchase", EventPayload.CUSTOM, null);
        // an event more than a minute older than the last one gets a gap record before it
        DefaultPlainBuilder late = new DefaultPlainBuilder(RecordType.ATTRIBUTES);
        recorder.persistNode(late);
        long lateTime = start - 120000;
        late.setDuration(lateTime);
        recorder.uploader.handleRecord(late, RecordPriority.NORMAL);

        assertEquals(Arrays.asList("1 EVENT null", "2 EVENT null", "3 GAP null", "4 ATTRIBUTES null"),
                awaitRows(4));
        List<String> times = column(DatabaseHelper.EVENTS_TIMESTAMP);
        long first = Long.parseLong(times.get(0));
        assertTrue(first >= start && first <= System.currentTimeMillis());
        assertTrue("times of stored records only rise", Long.parseLong(times.get(1)) > first);
        assertEquals(Arrays.asList(String.valueOf(lateTime), String.valueOf(lateTime + 1)), times.subList(2, 4));
    }

    @Test
    public void recordsPastTheQuotaBecomeOneQuotaRecordUntilAnUploadEmptiesTheStore() throws Exception {
        for (int i = 0; i < 1002; i++) {
            recorder.uploader.handleRecord(new DefaultPlainBuilder(RecordType.ATTRIBUTES), RecordPriority.NORMAL);
        }
        drainWorker();
        List<String> rows = awaitRows(1000);
        assertEquals(1000, rows.size());
        assertEquals("999 ATTRIBUTES null", rows.get(998));
        assertEquals("1000 QUOTA null", rows.get(999));

        recorder.uploader.handleResponse(recorder.readBatch(1000), response());
        track(RecordPriority.NORMAL);
        drainWorker();
        assertEquals(Arrays.asList("1001 BATCH null", "1002 ATTRIBUTES null"), awaitRows(2));
    }

    @Test
    public void batchIsBuiltFromStoredRecordsAndClearedOncePosted() throws Exception {
        for (int i = 0; i < 3; i++) {
            track(RecordPriority.HIGH);
        }
        assertEquals(Arrays.asList("1 ATTRIBUTES null", "2 ATTRIBUTES null", "3 ATTRIBUTES null"), awaitRows(3));
        // posting takes the network layer's failure path: the records stay stored
        assertNull(recorder.postBatch());
        assertEquals(3, rows().size());

        recorder.uploader.handleResponse(recorder.readBatch(2), response());
        drainWorker();
        assertEquals(Arrays.asList("3 ATTRIBUTES null", "4 BATCH null"), rows());
    }

    @Test
    public void changingTheUserIdStartsANewSessionId() throws Exception {
        eventLog.setCustomerUserId("u1");
        track(RecordPriority.NORMAL);
        eventLog.setCustomerUserId("u1");
        eventLog.setCustomerUserId("u2");
        track(RecordPriority.NORMAL);
        assertEquals(Arrays.asList("1 SESSION null", "2 SESSION_ID u1", "3 ATTRIBUTES u1", "4 SESSION u1",
                "5 SESSION_ID u2", "6 ATTRIBUTES u2"), awaitRows(6));
    }

    @Test
    public void flushWaitsForTheWriteInProgress() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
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
        eventLog.flush();
        // the upload that a flush also waits for has ended: only the write in progress holds it
        recorder.uploader.releaseLatch();
        CountDownLatch after = new CountDownLatch(1);
        recorder.worker.post(after::countDown);
        assertFalse(after.await(300, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(after.await(10, TimeUnit.SECONDS));
        writer.join();
    }
}
