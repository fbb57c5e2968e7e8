/*
 * Tests the SDK's network layer against a NetworkClient subclass that counts every openConnection
 * and, when answer is set, returns a fake HttpURLConnection with a fixed status and body. A
 * loopback ServerSocket supplies a real, fetchable URL, and one test checks through accept that
 * nothing reaches it. The tests cover config fetches through MetadataSync, skips and retries
 * driven by ConnectivityChecker going offline and online, and UrlSetPrefetcher calling back once
 * per batch of URL fetches. setUp saves the PreferenceStore singleton, and tearDown restores it
 * and clears the Apptimize globals and executors so the tests stay independent.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The count of connections the client opened is the main thing most tests measure.
     */
    private final AtomicInteger opened = new AtomicInteger();
    /** When set, the client gets this connection: a server's answer that no run can get. */
    private HttpURLConnection answer;
    private ServerSocket server;
    private String url;
    private Object savedPreferences;
    private ConfigContext ctx;
    private ConnectivityChecker checker;
    private NetworkClient client;
    private final ExecutorService fetches = Executors.newFixedThreadPool(3);
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, bound to loopback with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        url = "http://127.0.0.1:" + server.getLocalPort() + "/";
        // The singleton is read reflectively so tearDown can put it back after startSdk.
        savedPreferences = preferenceField().get(null);
        ctx = new EngineSupplier().get();
        checker = new ConnectivityChecker();
        // Random is seeded with 1 so that the client's random choices repeat from run to run.
        client = new NetworkClient(new Settings(), new Random(1), new AppInfo("d", "1"), "key", ctx, checker) {
            @Override
            public HttpURLConnection openConnection(URL target) {
                opened.incrementAndGet();
                return answer != null ? answer : super.openConnection(target);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        fetches.shutdownNow();
        callbacks.shutdownNow();
        MetadataSync.setEnabled(false);
        DeveloperMode.enabled = false;
        Apptimize.config = null;
        Apptimize.connectivity = null;
        Apptimize.tracker = null;
        Apptimize.experimentManager = null;
        Apptimize.readyInternal = null;
        preferenceField().set(null, savedPreferences);
    }

    private static Field preferenceField() throws Exception {
        Field field = PreferenceStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    /** The SDK's own start steps up to the manager and its metadata sync driver. */
    private SdkInitializer startSdk() {
        // These globals are set before the initializer runs and are cleared again in tearDown.
        Apptimize.config = ctx;
        Apptimize.connectivity = checker;
        SdkInitializer init = new SdkInitializer(new SdkInitTask("key", RuntimeEnvironment.getApplication(),
                new Properties(), new ApptimizeOptions(), client, "guid", new ConfigState(ctx, null),
                new DeveloperModeChecker(false)));
        // The start steps run in this order: prepare, settings, storage, network, then restoring
        // state.
        init.prepare();
        init.loadSettings();
        init.setUpStorage();
        init.setUpNetwork();
        init.restoreState();
        return init;
    }

    private MetadataSync tracker(SdkInitializer init) {
        // Runnable::run runs the sync work on the calling thread, so the counts can be checked as
        // soon as each call returns.
        return new MetadataSync(client, checker, ctx, init.manager, new ConfigState(ctx, null), url, Runnable::run);
    }

    static class Counter extends Describable {
        /**
         * Counts how often the done callback ran.
         */
        final AtomicInteger runs = new AtomicInteger();

        @Override
        public void run() {
            runs.incrementAndGet();
        }
    }

    /** What SyncListener.syncNow / syncLater submit for each URL that a config names. */
    private void prefetch(UrlSetPrefetcher prefetcher, String key, AtomicInteger remaining, Counter done, SyncMode mode) {
        // Each load shares one remaining counter and one done callback with the other loads of its
        // batch.
        fetches.submit(new UrlLoader(prefetcher.listener, key,
                new ConfigFetchListener(prefetcher.listener, remaining, done, mode)));
    }

    private void awaitPrefetches() throws InterruptedException {
        // The fetch pool is drained first so that every loader finishes, then the callback pool,
        // so callbacks queued by those loaders also run.
        fetches.shutdown();
        assertTrue(fetches.awaitTermination(10, TimeUnit.SECONDS));
        callbacks.shutdown();
        assertTrue(callbacks.awaitTermination(10, TimeUnit.SECONDS));
    }

    private static HttpURLConnection answering(final int code, final String body) throws IOException {
        // Returns a fixed status and body without any socket I/O. The ignored setRequestMethod and
        // empty connect keep the client's request setup from failing.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public void setRequestMethod(String method) { }
            @Override public int getResponseCode() { return code; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes()); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void configFetchTakesItsFailurePathAndTheManagerKeepsItsState() throws Exception {
        SdkInitializer init = startSdk();
        ExperimentSnapshot before = init.manager.getCurrentConfig();
        // the SDK's own tracker: its blank metadata URL fails before a connection is opened
        assertFalse(init.sessionTracker.trySync());
        // a fetchable URL: the blank request method fails inside executeRequest, nothing leaves the client
        assertFalse(tracker(init).trySync());
        // Exactly one connection was opened, by the second tracker.
        assertEquals(1, opened.get());
        // The 100 ms accept timeout proves that no TCP connection ever reached the server.
        server.setSoTimeout(100);
        try {
            server.accept().close();
            fail("no request may leave the client");
        } catch (SocketTimeoutException expected) {
        }
        assertSame(before, init.manager.getCurrentConfig());
    }

    @Test
    public void offlineSkipsTheRequestAndGoingOnlineRetriesTheSync() throws Exception {
        MetadataSync tracker = tracker(startSdk());
        tracker.startNewSession();
        // Starting a session opens nothing while syncs are disabled.
        assertEquals("syncs stay off until enabled", 0, opened.get());

        MetadataSync.setEnabled(true);
        checker.setOffline(true);
        // While offline, trySync returns true without opening a connection.
        assertTrue("a skipped request counts as answered", tracker.trySync());
        tracker.finishSync();
        tracker.startNewSession();
        assertEquals(0, opened.get());

        // Going online runs the retry: two connections, 0 → 2. Going offline and online again
        // makes two more, → 4.
        checker.setOffline(false);
        assertEquals("back online: the retry task tries twice", 2, opened.get());
        // the failed sync stays due and its run is over, so the next time online syncs again
        checker.setOffline(true);
        checker.setOffline(false);
        assertEquals(4, opened.get());
        // an unchanged config (304) ends the sync: it is no longer due when the network comes back
        answer = answering(304, "");
        tracker.startNewSession();
        checker.setOffline(true);
        checker.setOffline(false);
        // The 304 answer is opened once (4 → 5) and ends the sync, so the next time online adds
        // nothing.
        assertEquals(5, opened.get());
    }

    @Test
    public void urlSetPrefetchCountsItsFetchesAndCallsBackOnce() throws Exception {
        UrlSetPrefetcher prefetcher = new UrlSetPrefetcher(client, null, fetches, new TaskExecutor(callbacks));
        Counter done = new Counter();
        Counter silent = new Counter();
        AtomicInteger remaining = new AtomicInteger(3);
        // Three CALLBACK_ON_ERROR loads share remaining = 3, so done runs once for the batch, and
        // two SILENT loads share remaining = 2. All five open a connection.
        for (int i = 0; i < 3; i++) {
            prefetch(prefetcher, url + i, remaining, done, SyncMode.CALLBACK_ON_ERROR);
        }
        AtomicInteger silentRemaining = new AtomicInteger(2);
        for (int i = 0; i < 2; i++) {
            prefetch(prefetcher, url + "s" + i, silentRemaining, silent, SyncMode.SILENT);
        }
        awaitPrefetches();
        assertEquals(1, done.runs.get());
        assertEquals("a silent sync does not call back after failures", 0, silent.runs.get());
        assertEquals(5, opened.get());
    }

    @Test
    public void badJsonBodyTakesTheFailureCallback() throws Exception {
        // the server answers 200 with a bad body: the config fetch and a URL-set fetch both fail
        answer = answering(200, "{x");
        SdkInitializer init = startSdk();
        ExperimentSnapshot before = init.manager.getCurrentConfig();
        // A 200 answer with an unparsable body fails the sync and leaves the manager's current
        // config as it was.
        assertFalse(tracker(init).trySync());
        assertSame(before, init.manager.getCurrentConfig());

        UrlSetPrefetcher prefetcher = new UrlSetPrefetcher(client, null, fetches, new TaskExecutor(callbacks));
        Counter done = new Counter();
        // The single URL-set fetch fails to parse, still runs done once, and adds nothing to
        // known.
        prefetch(prefetcher, url, new AtomicInteger(1), done, SyncMode.CALLBACK_ON_ERROR);
        awaitPrefetches();
        assertEquals(1, done.runs.get());
        assertTrue("a bad body is no set", prefetcher.known.isEmpty());
    }
}
