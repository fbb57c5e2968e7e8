/*
 * Tests the SDK's threading helpers and AppEnvironment under Robolectric. It covers
 * TaskDispatcher's ordered queue on its own thread, its blocking, ownership and posting calls,
 * ScheduledTimer re-arming and cancelling, and AppEnvironment's per-launch facts. The task helper
 * wraps a Runnable as the Describable that the dispatcher and timers accept. AppEnvironment keeps
 * firstRunFlag and versionChanged in statics, and PreferenceStore keeps its instance in one.
 * clearStatics nulls them by reflection after each test, and inside the environment test it acts
 * as a new launch.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadingTest {
    private static Describable task(final Runnable body) {
        return new Describable() {
            @Override
            public void run() {
                body.run();
            }
        };
    }

    /**
     * Each name must be a field declared on the given type itself, or getDeclaredField throws and
     * the test fails; the null set only works for static fields.
     */
    private static void clearStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void resetStatics() throws Exception {
        clearStatics(AppEnvironment.class, "firstRunFlag", "versionChanged");
        clearStatics(PreferenceStore.class, "instance");
    }

    @Test
    public void enqueuedTasksRunInOrderOnTheDispatcherThreadPastAFailingOne() throws Exception {
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.enqueue(task(() -> runs.add("1 " + Thread.currentThread().getName())));
        TaskDispatcher.enqueue(task(() -> {
            throw new IllegalStateException("logged, not fatal");
        }));
        TaskDispatcher.enqueue(task(() -> runs.add("2 " + Thread.currentThread().getName())));
        // The latch task is enqueued last, so when it counts down the three before it have run,
        // including the one after the throwing task.
        TaskDispatcher.enqueue(task(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Both successful tasks ran in enqueue order on the thread named TaskDispatcher; the
        // failing one added nothing.
        assertEquals(Arrays.asList("1 TaskDispatcher", "2 TaskDispatcher"), runs);
    }

    @Test
    public void waitingCallsGetTheirResultFromEveryThread() throws Exception {
        // The waiting main thread runs what the dispatcher's call hands to the main thread meanwhile.
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        // The main thread blocks here, with 1000 as the wait limit, until the dispatcher has run
        // the task.
        TaskDispatcher.enqueueAndWait(task(() -> {
            steps.add("call on main " + AppEnvironment.isMainThread());
            TaskDispatcher.postTask(task(() -> steps.add("posted on main " + AppEnvironment.isMainThread())));
        }), 1000);
        // The call ran off the main thread, and its posted task ran on the main thread before
        // enqueueAndWait returned, in that order.
        assertEquals(Arrays.asList("call on main false", "posted on main true"), steps);

        // A task that throws out of execute() gives the ownership back: another thread's execute() still runs.
        try {
            // execute passes the task's exception on to its caller.
            TaskDispatcher.execute(task(() -> {
                throw new IllegalStateException();
            }));
            fail("execute passes the failure on");
        } catch (IllegalStateException expected) {
        }
        final AtomicReference<String> result = new AtomicReference<String>();
        Thread worker = new Thread(() -> TaskDispatcher.execute(task(() -> result.set("from worker"))));
        worker.start();
        // join(5000) bounds the wait, so an execute that never runs its task shows as a null
        // result rather than a hang.
        worker.join(5000);
        assertEquals("from worker", result.get());

        final AtomicBoolean ranOnMain = new AtomicBoolean();
        // postTask is called from a worker thread, yet the task runs on the main thread.
        final Thread poster = new Thread(() -> TaskDispatcher.postTask(task(() -> ranOnMain.set(AppEnvironment.isMainThread()))));
        poster.start();
        assertTrue(StartedSdk.idleMainUntil(5000, () -> !poster.isAlive()));
        assertTrue(ranOnMain.get());
    }

    @Test
    public void timerFiresOnceAfterItsDelayAndNotWhenCancelled() throws Exception {
        final CountDownLatch fired = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger cancelledRuns = new AtomicInteger();
        // createTimer wraps the task, and schedule(ms) arms it after that delay.
        ScheduledTimer timer = new TimerFactory().createTimer(task(() -> {
            runs.incrementAndGet();
            fired.countDown();
        }));
        ScheduledTimer cancelled = new TimerFactory().createTimer(task(cancelledRuns::incrementAndGet));
        long start = System.nanoTime();
        timer.schedule(400);
        timer.schedule(100); // re-arming replaces the pending run
        cancelled.schedule(100);
        // Cancelled before its 100 ms pass, so its task never runs.
        cancelled.cancel();
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        // At least the 100 ms of the second arming passed before the run.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        // Waiting past the first 400 ms deadline shows the replaced arming never fires, so runs
        // stays at 1.
        Thread.sleep(450);
        assertEquals(1, runs.get());
        assertEquals(0, cancelledRuns.get());
    }

    @Test
    public void environmentFactsUnderRobolectric() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A config with no timer factory or controller is enough for the preference store and
        // these environment lookups.
        ConfigContext config = new ConfigContext(new ErrorReporter(), null, null);
        PreferenceStore.init(config);
        // In a fresh Robolectric app both flags are true.
        assertTrue(AppEnvironment.isFirstRun(context, config));
        assertTrue(AppEnvironment.isVersionChanged(context, config));
        clearStatics(AppEnvironment.class, "firstRunFlag", "versionChanged"); // the next launch
        // Recomputed after the statics are cleared, both are false, so the earlier calls recorded
        // the launch and its version.
        assertFalse(AppEnvironment.isFirstRun(context, config));
        assertFalse(AppEnvironment.isVersionChanged(context, config));
        // Changing the package's versionName to "2" makes only isVersionChanged true on the next
        // recomputation.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2";
        clearStatics(AppEnvironment.class, "firstRunFlag", "versionChanged");
        assertFalse(AppEnvironment.isFirstRun(context, config));
        assertTrue(AppEnvironment.isVersionChanged(context, config));

        // The stored id shares the blank preference key with the version, so it comes after it.
        AppEnvironment.registerCallback(context, "id-1");
        assertEquals("id-1", AppEnvironment.loadPersistedValue(context, config));
        // A second read gives the same id.
        assertEquals("id-1", AppEnvironment.loadPersistedValue(context, config));
        // Registering null clears the stored id, so the next load gives null.
        AppEnvironment.registerCallback(context, null);
        assertNull(AppEnvironment.loadPersistedValue(context, config));

        // Under Robolectric the current process name equals the package name.
        assertEquals(context.getPackageName(), AppEnvironment.getCurrentProcessName(context));
        assertTrue(AppEnvironment.isMainThread());
        final AtomicBoolean other = new AtomicBoolean(true);
        // The same check made from another thread gives false.
        Thread thread = new Thread(() -> other.set(AppEnvironment.isMainThread()));
        thread.start();
        thread.join(5000);
        assertFalse(other.get());
    }
}
