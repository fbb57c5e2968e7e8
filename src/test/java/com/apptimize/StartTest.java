package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        // Stopping clears the statics that setup fills, so the next test's setup starts as in a
        // new process.
        StartedSdk.stop();
    }

    @Test
    public void setupBuildsAReadyEngineWithItsKeyAndOptionsAndStartsEachPart() {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDeviceName("Test phone");
        options.setUpdateMetaDataTimeout(200L);

        // System.nanoTime is monotonic, so the elapsed time cannot go negative or jump with the
        // wall clock.
        long start = System.nanoTime();
        Apptimize.setup(app, "app-key", options);
        // No metadata comes, so setup waits out the timeout of the options.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
        // Runs the start steps that setup posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        SdkController engine = Apptimize.readyInternal;
        assertNotNull(engine);
        assertEquals("app-key", engine.getApiKey());
        assertSame(options, engine.getOptions());
        assertEquals("Test phone", AppEnvironment.getDeviceName(engine.getOptions(), AppEnvironment.getSdkVersion()));
        // ProcessLock: the crash guard, and the SDK switch that the app's calls check.
        assertNotNull(Apptimize.config.getConfig());
        assertTrue(Apptimize.sdkSwitch.isEnabled());
        // Network and events: the offline switch and the record pipeline.
        assertFalse(Apptimize.connectivity.isOffline());
        assertNotNull(Apptimize.tracker);
        // The config engine behind the manager.
        assertSame(Apptimize.experimentManager, engine.getManager());
        // The service link.
        assertTrue(engine.getPlatformState().isStarted());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Lifecycle tracking: the framework's activity callbacks are registered with the application.
        assertFalse(ApptimizeBootstrap.isActive());
        // The hooks: this machine has no hook engine, and the SDK goes on without it.
        assertNotNull(JsonMapConverter.getDeviceId());
    }

    /** The watchdog thread that setup started, or null once it has ended. */
    private static WatchdogThread watchdogThread() {
        // Only live threads are listed. Matching on outer ignores a watchdog left by an earlier
        // setup in this JVM.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WatchdogThread && ((WatchdogThread) thread).outer == Apptimize.watchdog) {
                return (WatchdogThread) thread;
            }
        }
        return null;
    }

    private static List<String> watchdogReports() {
        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A watchdog report is a log message that begins with the error code's name, e.g.
            // "WATCHDOG...".
            if (item.msg.startsWith(ErrorCode.WATCHDOG.name())) {
                reports.add(item.msg);
            }
        }
        return reports;
    }

    @Test
    public void setupStartsTheWatchdogThatReportsAStalledDispatcherAndShutdownStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        final WatchdogThread first = watchdogThread();
        // The wait must run out with the thread still alive. A healthy watchdog does not end by
        // itself.
        assertFalse(StartedSdk.idleMainUntil(1100, () -> !first.isAlive())); // two rounds in which both threads answer
        Apptimize.shutdown();
        // The thread ends, and the service's disable message reaches the SDK (before a second setup can get it).
        assertTrue(StartedSdk.idleMainUntil(5000, () -> !first.isAlive() && !Apptimize.sdkSwitch.isEnabled()));

        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        // The latch lets the test free the stuck task after the report. The 1500 ms cap frees the
        // dispatcher even if countDown is never reached.
        final CountDownLatch release = new CountDownLatch(1);
        TaskDispatcher.enqueue(new Describable() {
            @Override
            public void run() {
                try {
                    release.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The watchdog ends after its one report, which shows the dispatcher stuck in this test's task.
        assertTrue(StartedSdk.idleMainUntil(5000, () -> watchdogThread() == null));
        // Frees the dispatcher so tasks enqueued by later tests do not queue behind this one.
        release.countDown();
        List<String> reports = watchdogReports();
        assertEquals(1, reports.size());
        // The stuck task is an anonymous class named like "com.apptimize.StartTest$1", so its
        // stack frame contains the test class's name.
        assertTrue(reports.get(0).contains(StartTest.class.getName()));
    }
}
