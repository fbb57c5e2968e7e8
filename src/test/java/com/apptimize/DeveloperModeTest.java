package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Developer mode: the dashboard socket, preview and reset, what the SDK sends to the dashboard, and remote logging.
 * The dashboard is DashboardStandIn (stubs/); the SDK's own dashboard address is a blank hidden string, so the
 * link is pointed at the stand-in's ws://127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
    /**
     * Upper bound for each wait in milliseconds; a slow machine fails rather than hangs.
     */
    private static final long WAIT = 5000;
    private static final String VAR = "devmode-var";

    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardStandIn server;
    private SocketConnection socket;
    private ExperimentManager manager;
    private EventReportingClient dashboard;
    private final Commands commands = new Commands();

    @Before
    public void listen() throws Exception {
        server = DashboardStandIn.listen();
    }

    @After
    public void stop() throws Exception {
        // Each is null when a test never built it.
        if (socket != null) {
            socket.shutdown();
        }
        if (dashboard != null) {
            dashboard.close();
        }
        if (manager != null) {
            manager.shutdown();
        }
        server.stop();
        // These are static, so they are reset here to keep one test's SDK from leaking into the
        // next.
        DeveloperMode.enabled = false;
        RemoteLogger.clearClient();
        VarRegistry.getRegistry().remove(VAR);
        Apptimize.readyInternal = null;
        Apptimize.experimentManager = null;
        Apptimize.tracker = null;
        Apptimize.config = null;
        Apptimize.connectivity = null;
    }

    /** The SDK's dashboard link, built as SdkInitializer.restoreState builds it, but to the stand-in's address. */
    private void buildDashboard() {
        Apptimize.config = new EngineSupplier().get();
        Apptimize.connectivity = new ConnectivityChecker();
        Apptimize.config.setConfig(new PersistentStateCache(app, Apptimize.config, false, false));
        NetworkClient client = new NetworkClient(new Settings(), new SecureRandom(),
                new AppInfo(AppEnvironment.getDeviceDescription(), AppEnvironment.getSdkVersion()), "key",
                Apptimize.config, Apptimize.connectivity);
        SdkInitializer init = new SdkInitializer(new SdkInitTask("key", app, new Properties(), new ApptimizeOptions(),
                client, "guid", new ConfigState(Apptimize.config, null), new DeveloperModeChecker(false)));
        init.prepare();
        init.loadSettings();
        init.setUpStorage();
        init.setUpNetwork();
        init.restoreState();
        manager = init.manager;
        // server.url() points the link at the local server in place of the SDK's own address.
        dashboard = new EventReportingClient("key", null, "guid", server.url(), new TransportFactory(), manager,
                init.sessionTracker, Apptimize.config, false);
        dashboard.setHandler(commands);
    }

    /** Opens the link as the app's foreground start does, then waits for one command round trip on it. */
    private void connect() throws Exception {
        // Clearing the suspension is what opens the socket.
        dashboard.setSuspended(false);
        assertTrue(server.awaitOpen(WAIT));
        // An empty object is one command; its onComplete proves a full round trip.
        server.send(new JSONObject().toString());
        assertTrue(commands.completed.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        assertTrue(dashboard.isInitialized());
    }

    @Test
    public void socketConnectsAndReconnectsThreeSecondsAfterItIsDropped() throws Exception {
        final Semaphore opened = new Semaphore(0);
        final Semaphore closed = new Semaphore(0);
        ErrorReporter hub = new ErrorReporter();
        ConfigContext context = new ConfigContext(hub, new TimerFactory(), new ApptimizeController(hub));
        socket = new SocketConnection(server.url(), new TransportFactory(), new SocketMessageHandler() {
            @Override
            public void onMessage(JSONObject response) {
            }

            @Override
            public void onOpen() {
                opened.release();
            }

            @Override
            public void onClose() {
                closed.release();
            }
        }, context);
        socket.connect();
        assertTrue(server.awaitOpen(WAIT));
        assertTrue(opened.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        assertTrue(socket.isConnected());

        // Taken before the drop, so the measured delay covers the whole reconnect wait.
        long dropped = System.currentTimeMillis();
        server.drop();
        assertTrue(closed.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        assertSame(ConnectionState.RECONNECT_WAIT, socket.state);
        assertFalse(socket.isConnected());
        // Allows the 3 s retry plus the usual wait.
        assertTrue(server.awaitOpen(3000 + WAIT));
        // 2900 rather than 3000 leaves 100 ms for timer and clock granularity.
        assertTrue(System.currentTimeMillis() - dropped >= 2900);
        assertTrue(opened.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        assertTrue(socket.isConnected());

        socket.shutdown();
        assertFalse(socket.isConnected());
        // 3500 ms waits past the 3 s retry, so a reconnect would have shown up.
        assertFalse("no reconnect after shutdown", server.awaitOpen(3500));
        assertSame(ConnectionState.DISCONNECTED, socket.state);
    }

    /**
     * The app closes the link (on pause, or closing the client, under the client's lock) just as the dashboard drops
     * it: the library reports the drop while holding its link's lock, the report waits for the client's lock, and
     * the close must not wait for the library's lock in turn.
     */
    @Test
    public void closingTheLinkWhileTheDashboardDropsItDoesNotHang() throws Exception {
        buildDashboard();
        connect();
        final SocketConnection link = dashboard.sender;
        Thread app = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the client's lock as the app does when it closes the link.
                synchronized (dashboard) {
                    server.drop();
                    long deadline = System.currentTimeMillis() + WAIT;
                    // Spins until the link records the drop, so close runs while the drop is being
                    // handled; the deadline bounds the spin.
                    while (!dropSeen(link) && System.currentTimeMillis() < deadline) {
                        Thread.yield();
                    }
                    dashboard.close();
                }
            }
        });
        // Daemon, so a hung thread cannot keep the test JVM alive.
        app.setDaemon(true);
        app.start();
        app.join(2 * WAIT);
        EventReportingClient client = dashboard;
        if (app.isAlive()) {
            // Keeps stop() from calling close on a hung client and hanging as well.
            dashboard = null;
        }
        assertFalse("closing the link hangs", app.isAlive());
        assertSame(ConnectionState.DISCONNECTED, client.sender.state);
    }

    private static boolean dropSeen(SocketConnection link) {
        // Read under the link's lock, so it is ordered with writes made under that lock.
        synchronized (link) {
            return link.state == ConnectionState.RECONNECT_WAIT;
        }
    }

    /**
     * Every dashboard command is read from the blank key, so a command whose value is blank runs the first branch
     * (the manager's flush back to the live config, then the handler's onComplete): that is the reset. The preview
     * branch cannot be reached: its command and its config share the blank key, the config text is read as the
     * command, matches none, and the SDK drops the link. The manager's part of a preview, setExperiments, is called
     * directly.
     */
    @Test
    public void previewReachesTheManagerAndADashboardResetClearsIt() throws Exception {
        buildDashboard();
        connect();
        ExperimentConfig preview = previewConfig();
        manager.setExperiments(preview);
        assertSame(preview, manager.getCurrentState().getConfig());

        // An unreadable message comes first and must leave the link open for the reset that
        // follows.
        server.send("not json");
        server.send(new JSONObject().toString());
        assertTrue(commands.completed.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        assertNull("reset returns to the live state (none stored)", manager.getCurrentState());
        assertTrue("an unreadable message leaves the link open", dashboard.isInitialized());

        server.send(new JSONObject().put("", preview.toJson()).toString());
        // The server sees the SDK close the link.
        assertTrue(server.awaitClosed(WAIT));
        assertFalse(dashboard.isInitialized());
        assertNull(manager.getCurrentState());
    }

    /** Events and timings wait for sending, which the dashboard's "ready" command (a blank string) switches on. */
    @Test
    public void variablesEventsAndTimingsReachTheDashboard() throws Exception {
        // Its default value is what sendVariables is expected to carry.
        VarRegistry.register(new ApptimizeVar<String>(VAR, String.class, "devmode-default", null, null));
        buildDashboard();
        connect();
        dashboard.sendVariables();
        assertTrue(server.awaitReceived("devmode-default", WAIT));

        // Sent before sending is switched on, so it is held and never reaches the server here.
        dashboard.sendEvent("held-event");
        dashboard.setSending(true);
        dashboard.sendEvent("tapped-event");
        // The number is searched for as text in what the server received.
        dashboard.sendTiming(987654321L);
        assertTrue(server.awaitReceived("tapped-event", WAIT));
        assertTrue(server.awaitReceived("987654321", WAIT));
        assertFalse("events wait until the dashboard is ready", server.hasReceived("held-event"));
    }

    /** The kept lines go out on the dashboard's "ready" command (a blank string), which calls flushPending. */
    @Test
    public void logLinesAreKeptUntilConnectedAndSentLiveWithTheirException() throws Exception {
        buildDashboard();
        // Sent before developer mode is on, so it is dropped rather than kept.
        ApptimizeLog.info("DevTest", "quiet-line");
        DeveloperMode.enabled = true;
        ApptimizeLog.info("DevTest", "kept-line");
        ApptimizeLog.infoLocal("DevTest", "local-line");
        connect();
        // Kept lines are not sent when the link opens.
        assertFalse(server.hasReceived("kept-line"));

        ApptimizeLog.warning("DevTest", "live-line");
        assertTrue(server.awaitReceived("live-line", WAIT));
        ApptimizeLog.error("DevTest", "failed-line", new IllegalStateException("boom-cause"));
        assertTrue("the live entry holds the exception",
                server.awaitReceived(IllegalStateException.class.getName() + "boom-cause", WAIT));

        RemoteLogger.flushPending();
        assertTrue(server.awaitReceived("kept-line", WAIT));
        assertFalse("local lines stay local", server.hasReceived("local-line"));
        assertFalse("outside developer mode plain lines are dropped", server.hasReceived("quiet-line"));
    }

    /** The program builds its configs through this private constructor (in fromJsonV4). */
    private static ExperimentConfig previewConfig() throws Exception {
        Variant variant = new Variant(TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE, 11L, 1L, "previewed", "ab",
                "v11", Collections.<VariantSetting>emptyList(), 1000L, 1, 0);
        Experiment experiment = new Experiment(1L, "previewed", null, Arrays.asList(variant), TargetingRules.OVERRIDE,
                VisibilityRules.OVERRIDE);
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, TargetingRules.class, VisibilityRules.class, List.class, List.class,
                List.class, List.class);
        c.setAccessible(true);
        return c.newInstance(4, "preview", 9, Collections.emptyList(), Arrays.asList("key"), TargetingRules.OVERRIDE,
                VisibilityRules.OVERRIDE, Arrays.asList(experiment), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList());
    }

    /** The dashboard command handler (ScreenTracker sets one in the program); counts finished commands. */
    private static final class Commands implements JsonListener {
        final Semaphore completed = new Semaphore(0);

        @Override
        public void onDataReceived(JSONObject data) {
        }

        @Override
        public void onDataFailed(JSONObject data) {
        }

        @Override
        public void onDataLoaded(JSONObject data) {
        }

        @Override
        public void onDataCleared(JSONObject data) {
        }

        @Override
        public void onDataUpdated(JSONObject data) {
        }

        @Override
        public void onDataSaved(JSONObject data) {
        }

        @Override
        public void onComplete() {
            completed.release();
        }
    }
}
