/*
 * Tests how ActivityObserver and ActivityLifecycleTracker turn Android activity callbacks into
 * app-level foreground events for a ForegroundListener. track() builds a fresh observer and
 * tracker for each test and registers Events through onResult. Robolectric ActivityController then
 * drives activities through their lifecycle. EnterBackgroundTask and scheduleTimeout are called
 * directly to exercise the background path, and the last test wires a full ExperimentManager
 * through LifecycleListener so it can watch events flush on background and a snapshot come back on
 * return.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /** Writes down the app's foreground and background events. */
    private static final class Events implements ForegroundListener {
        /**
         * A thread-safe list, because events may be added by a task other than the test thread.
         * The latch lets a test wait, with a timeout, for the first onPaused.
         */
        final List<String> seen = new CopyOnWriteArrayList<String>();
        final CountDownLatch paused = new CountDownLatch(1);

        @Override
        public void onStarted(Activity activity) {
            seen.add("started");
        }

        @Override
        public void onResumed(Activity activity) {
            seen.add("resumed");
        }

        @Override
        public void onPaused() {
            seen.add("paused");
            paused.countDown();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ApptimizeController controller = new ApptimizeController(new ErrorReporter());
    private final ConfigContext config = new ConfigContext(new ErrorReporter(), new TimerFactory(), controller);
    private final Events events = new Events();
    private ActivityObserver observer;
    private ActivityLifecycleTracker tracker;

    @Before
    public void track() {
        // The observer gets the test class's own class loader.
        observer = new ActivityObserver(app, getClass().getClassLoader());
        tracker = new ActivityLifecycleTracker(observer, config, new PersistentStateCache(app, config, false, false));
        // No activity has started when Events is registered, so its list starts out empty.
        tracker.onResult(events);
    }

    private static ActivityController<Activity> started() {
        return Robolectric.buildActivity(Activity.class).create().start();
    }

    @Test
    public void theAppGoesForegroundOnTheFirstStart() {
        ActivityController<Activity> first = started();
        // Only the first start of the app produces "started". Resuming it and starting and
        // resuming a second activity add nothing while the app is already in the foreground.
        assertEquals("[started]", events.seen.toString());
        first.resume();
        started().resume();
        assertEquals("[started]", events.seen.toString());

        Events late = new Events();
        // Registering after the app has gone to the foreground replays its current state to the
        // new listener.
        tracker.onResult(late);
        assertEquals("a listener added later is told the state at once", "[started]", late.seen.toString());
    }

    @Test
    public void listenersGetActivityEventsInOrder() {
        final List<String> seen = new CopyOnWriteArrayList<String>();
        observer.addListener(new ActivityListener() {
            @Override public void onActivityCreated(Activity activity) { seen.add("created"); }
            @Override public void onActivityStarted(Activity activity) { seen.add("started"); }
            @Override public void onActivityResumed(Activity activity) { seen.add("resumed"); }
            @Override public void onActivityPaused(Activity activity) { seen.add("paused"); }
            @Override public void onActivityStopped(Activity activity) { seen.add("stopped"); }
            @Override public void onActivitySaveInstanceState(Activity activity) { }
            @Override public void onActivityDestroyed(Activity activity) { seen.add("destroyed"); }
        });
        // One activity goes through its whole lifecycle. onActivitySaveInstanceState records
        // nothing, so exactly six entries are expected, in callback order.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop().destroy();
        assertEquals("[created, started, resumed, paused, stopped, destroyed]", seen.toString());
    }

    @Test
    public void theLastStopWaitsForTheTimerAndAStartInTimeKeepsTheAppForeground() throws Exception {
        ActivityController<Activity> first = started().resume();
        first.pause().stop();
        // The stop arms the timer only when the stack check finds its (blank, hidden) frame: here it never does.
        assertFalse(events.paused.await(800, TimeUnit.MILLISECONDS));

        // A second activity starts before the background task runs. The task then finds an
        // activity started and leaves the app in the foreground, so no "paused" is recorded.
        ActivityController<Activity> second = started();
        new EnterBackgroundTask(tracker).run();
        assertEquals("[started]", events.seen.toString());

        // Once the second activity stops too, the same task records "paused".
        second.pause().stop();
        new EnterBackgroundTask(tracker).run();
        assertEquals("[started, paused]", events.seen.toString());
    }

    @Test
    public void backgroundFlushesEventsAndComingBackRefreshesTheConfig() throws Exception {
        final CountDownLatch flushed = new CountDownLatch(1);
        final AtomicInteger refreshes = new AtomicInteger();
        // Only flush is overridden, to release a latch, so the test can see when going to the
        // background flushes the event log.
        EventLog log = new EventLog(config.getClock(), null, null) {
            @Override
            void flush() {
                flushed.countDown();
            }
        };
        // Each call to snapshot is counted, and the count serves as the test's signal that the
        // config was refreshed.
        MetricsRecorder metrics = new MetricsRecorder() {
            @Override
            synchronized ExperimentState snapshot() {
                refreshes.incrementAndGet();
                return super.snapshot();
            }
        };
        DeviceAttributeSource attributes = new DeviceAttributeSource(app, false);
        // Only the event log and the metrics recorder are observed. The other collaborators are
        // real objects built so that LifecycleListener drives a complete manager, with each store
        // on its own named database.
        ExperimentManager manager = new ExperimentManager(new StateStore(new DatabaseProvider(app, "s.db"), config,
                false), log, new PayloadStore(new DatabaseProvider(app, "p.db"), config), metrics,
                new PrefixedAttributes(), new AttributeResolver(), new DataProvider(null, ExecutorHolder.threadPool,
                new TaskExecutor(ExecutorHolder.singleExecutor), attributes), new EnrollmentStore(config.getClock()),
                null, null, null, null, attributes, "key", null, null, new HashMap<String, Object>(),
                new HashMap<String, Object>(), new DatabaseProvider(app, "n.db"), new DatabaseProvider(app, "c.db"),
                new RunnableDispatcher(), new UploadScheduler(null, ExecutorHolder.scheduler, 5000L), app, config,
                new ConfigState(config, ""), false, true);
        tracker.onResult(new LifecycleListener(manager));

        ActivityController<Activity> first = started();
        long armed = System.nanoTime();
        // Arming the timer directly: the test expects the flush within 5 s but no sooner than 600
        // ms after this call, measured with nanoTime.
        tracker.scheduleTimeout(false);
        assertTrue(flushed.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - armed >= TimeUnit.MILLISECONDS.toNanos(600));

        int before = refreshes.get();
        // Stopping the only activity and then starting a new one gives "paused" and then "resumed"
        // (not a second "started"). The later snapshot calls show that the config was refreshed on
        // return.
        first.pause().stop();
        started();
        assertEquals("[started, paused, resumed]", events.seen.toString());
        assertTrue(refreshes.get() > before);
    }
}
