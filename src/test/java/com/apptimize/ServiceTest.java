/*
 * Robolectric tests of ApptimizeController, which links this process to the service process: calls
 * before start run in this process, start binds ApptimizeService, the process that started its
 * link last is the active one, a send to a dead service is retried and then given up, and the
 * service's disable message turns the SDK off. Each test binds a Shared state through
 * ReflectiveBinder, and its uploader sends changes and checksums through the controller. A
 * reporter and a state listener record error codes and active/inactive transitions in thread-safe
 * lists. Handling crosses threads, so tests poll with waitFor while idling the main looper and
 * read failures back from ShadowLog.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** A shared state: set() is the change other processes replay; it counts its saves and reloads. */
    public static final class Shared implements SharedState {
        /**
         * Volatile because other threads update these while the test thread reads them.
         */
        volatile long value;
        volatile int flushes;
        volatile int loads;

        public void set(long newValue) { value = newValue; }
        /**
         * The checksum is the value itself.
         */
        @Override public long getChecksum() { return value; }
        @Override public void flush() { flushes++; }
        @Override public void submit() { }
        @Override public void load() { loads++; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, since the reporter and listener may be called from other threads while
     * tests read them.
     */
    private final List<ErrorCode> reports = new CopyOnWriteArrayList<ErrorCode>();
    private final List<String> states = new CopyOnWriteArrayList<String>();
    private final ErrorReporter reporter = new ErrorReporter() {
        @Override
        void report(ErrorCode code, Object details) {
            reports.add(code);
        }
    };
    private final StateListener listener = new StateListener() {
        @Override public void onStart() { states.add("active"); }
        @Override public void onStop() { states.add("inactive"); }
    };
    private final ApptimizeController controller = new ApptimizeController(reporter);
    private final Shared target = new Shared();
    /**
     * A one-element array, so the anonymous operation can count its runs.
     */
    private final int[] ran = {0};
    private final Describable operation = new Describable() {
        @Override public void run() { ran[0]++; }
    };
    private SharedStateLink uploader;

    @Before
    public void bind() throws Exception {
        // Registers Shared.set under the name "set" for the state named "T" and binds it to the
        // controller; the returned link is what tests send and upload through.
        uploader = new ReflectiveBinder(target).withName("T")
                .registerMethod("set", Shared.class.getMethod("set", long.class)).bind(controller);
    }

    @After
    public void reset() {
        // Clears the static SDK handles that some tests set, so the next test does not see them.
        Apptimize.readyInternal = null;
        Apptimize.sdkSwitch = null;
    }

    /** Starts the controller as the SDK does; Robolectric creates the real ApptimizeService for the bind. */
    private void startBound() {
        // readyInternal is set before start, to an SdkController built on this test's reporter and
        // controller.
        Apptimize.readyInternal = new SdkController(null, null, new ConfigContext(reporter, new TimerFactory(),
                controller), app, "", null, null, null, null, false);
        controller.start(app);
        // Idling runs the bind's connection callbacks on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms, running the main looper between checks, and fails with "timed out" after
     * five seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * True when any logged message ends with the task's name and carries a NullPointerException.
     */
    private static boolean failedWithNullPointer(String task) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.endsWith(task) && item.throwable instanceof NullPointerException) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void beforeStartTheNullTransportTakesCallsSafely() {
        // There is no messenger before start, and the pid reads 0.
        assertNull(controller.getMessenger());
        controller.pause();
        controller.logTrace("T", "set", 1L, new Object[]{1L});
        uploader.upload(1L);
        assertEquals(0, controller.getPid());

        uploader.send("set", 1L, 1L);
        assertEquals("a change logged before start is saved in this process", 1, target.flushes);
        controller.setStateListener(listener);
        // Before start, the listener hears "active" synchronously, without idling.
        controller.startLink();
        assertEquals("[active]", states.toString());
        // The operation runs at once and without the store lock, so no error is reported.
        controller.runInStore(operation);
        assertEquals(1, ran[0]);
        controller.shutdown();
        assertTrue(reports.isEmpty());
    }

    @Test
    public void startLocksTheStoreAndBindsTheService() {
        try {
            // A ContextWrapper is refused even though it wraps the application, and the controller
            // stays unstarted.
            controller.start(new ContextWrapper(app));
            fail("start takes the Application only");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(controller.isStarted());

        startBound();
        assertTrue(controller.isStarted());
        // One bound connection, and the service is also started by its class name.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(ApptimizeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The lock file's name is a blank hidden string: the lock is taken on filesDir itself and fails.
        controller.runInStore(operation);
        assertEquals(0, ran[0]);
        assertEquals("[" + ErrorCode.STORAGE_LOCK_FAILED + "]", reports.toString());
    }

    @Test
    public void theProcessStartedLastIsTheActiveOne() throws Exception {
        startBound();
        controller.setStateListener(listener);
        controller.startLink();
        // Each startLink or pause adds one state: active, inactive, active.
        waitFor(() -> states.size() == 1);
        controller.pause();
        waitFor(() -> states.size() == 2);
        controller.startLink();
        waitFor(() -> states.size() == 3);

        // Sent as though from another process (a pid one above ours) with a reply messenger on the
        // main looper; this process then records inactive as its fourth state.
        Message other = Message.obtain(null, 4);
        other.arg1 = android.os.Process.myPid() + 1;
        other.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        controller.getMessenger().send(other);
        waitFor(() -> states.size() == 4);
        assertEquals("[active, inactive, active, inactive]", states.toString());
    }

    @Test
    public void stateChangesStopAtTheCollidingBlankBundleKeys() {
        startBound();
        // An event logged here reaches the service side, which cannot read the state's name back.
        uploader.send("set", 7L, 7L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failedWithNullPointer("MessageSwitchTask"));
        // Nothing was saved, as flushes stays 0.
        assertEquals(0, target.flushes);

        ShadowLog.clear();
        // A save's checksum notice reaches this process, which cannot find the state to reload and compare.
        uploader.upload(99L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failedWithNullPointer("DisableMessageTask"));
        assertEquals(0, target.loads);
        // These failures are only logged; nothing reaches the reporter.
        assertTrue(reports.isEmpty());
    }

    /** Sets the controller's cached answer to whether this is the service's process; returns the one it had. */
    private static boolean[] serviceProcess(boolean isService, boolean checkDone) throws Exception {
        // Both fields are static, so they are read and written with a null instance.
        Field isField = ApptimizeController.class.getDeclaredField("isServiceProcess");
        Field doneField = ApptimizeController.class.getDeclaredField("serviceCheckDone");
        isField.setAccessible(true);
        doneField.setAccessible(true);
        // The old values are returned, so the caller's finally block can restore them.
        boolean[] before = {isField.getBoolean(null), doneField.getBoolean(null)};
        isField.setBoolean(null, isService);
        doneField.setBoolean(null, checkDone);
        return before;
    }

    @Test
    public void anSdkSetUpInAnotherProcessThanTheServicesTakesTheServiceSidesCalls() throws Exception {
        // Marks this process as not the service's, with the check already done, so the controller
        // takes that answer as cached.
        boolean[] before = serviceProcess(false, true);
        try {
            StartedSdk.start(app);
            ApptimizeController started = Apptimize.getInstance();
            assertTrue(started.isStarted());
            // Started, yet with no messenger, because there is no service side here.
            assertNull(started.getMessenger());
            // A save in this process announces its checksum; there is no service side here to send it.
            StartedSdk.bound(PayloadStore.class).submit();
            // Sending a raw message with no service side returns without throwing.
            started.sendMessage(Message.obtain());
        } finally {
            // Restored before stop, so later tests see the controller's earlier answer.
            serviceProcess(before[0], before[1]);
            StartedSdk.stop();
        }
    }

    /** A link to a service process that has died: each call to it throws DeadObjectException. */
    private static Messenger deadService() {
        // A dynamic proxy stands in for IBinder: transact throws DeadObjectException, methods
        // returning boolean answer false, and the rest return null.
        return new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[]{IBinder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("transact")) {
                        throw new DeadObjectException();
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
    }

    /**
     * Counts log entries whose throwable is an instance of the given type, subclasses included.
     */
    private static int failures(Class<? extends Throwable> type) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += type.isInstance(item.throwable) ? 1 : 0;
        }
        return count;
    }

    /** The threads that wait in a link for its connection (a link left waiting by an earlier test among them). */
    private static Set<Thread> waitingForConnection() {
        // A thread counts when its stack contains SessionClient.awaitConnection and it is in
        // WAITING state.
        Set<Thread> waiting = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(thread.getValue()).contains("SessionClient.awaitConnection")
                    && thread.getKey().getState() == Thread.State.WAITING) {
                waiting.add(thread.getKey());
            }
        }
        return waiting;
    }

    /** Waits, without running the main looper (which would connect it), for one more link to wait. */
    private static void awaitWaitingForConnection(Set<Thread> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Ends once some waiting thread is not in before; the looper is not idled here.
        while (before.containsAll(waitingForConnection())) {
            assertTrue("the link is not waiting for its connection", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void aMessageOutlastsTheServiceDyingAndTheLinkResettingWhileItWaits() throws Exception {
        StartedSdk.start(app);
        try {
            ApptimizeController started = Apptimize.getInstance();
            // The first bound connection is the link's ConnectionListener; its client's remote
            // messenger is replaced below.
            ConnectionListener link = (ConnectionListener) shadowOf(app).getBoundServiceConnections().get(0);
            started.setStateListener(listener);

            // The service process has died: the send fails, the link binds again and the message goes through.
            link.client.remote = deadService();
            started.startLink();
            waitFor(() -> states.size() == 1);

            // The link resets (the service disconnects) while a message waits for the connection.
            Set<Thread> before = waitingForConnection();
            // Disconnect first, then pause, whose message then waits for the connection; once a
            // new waiting thread appears, a second disconnect resets the link beneath it, and
            // "inactive" still arrives.
            link.onServiceDisconnected(null);
            started.pause();
            awaitWaitingForConnection(before);
            link.onServiceDisconnected(null);
            waitFor(() -> states.size() == 2);

            // The service answers the binds with a dead link: each registration and send fails, and the message is
            // given up after three tries instead of holding back the messages behind it.
            ComponentName service = new ComponentName(app, ApptimizeService.class);
            // Every later bind hands back a dead binder.
            shadowOf(app).setComponentNameAndServiceForBindService(service, deadService().getBinder());
            link.onServiceDisconnected(null);
            started.startLink();
            // Three DeadObjectExceptions in the log mark the message given up.
            waitFor(() -> failures(DeadObjectException.class) == 3);
            // Binds now return the controller's own live messenger, so the next startLink reaches
            // a working handler.
            shadowOf(app).setComponentNameAndServiceForBindService(service, started.getMessenger().getBinder());
            started.startLink();
            waitFor(() -> states.size() == 3);
            assertEquals("[active, inactive, active]", states.toString());
        } finally {
            StartedSdk.stop();
        }
    }

    @Test
    public void theServiceDisableMessageDisablesTheSdk() throws Exception {
        ConfigContext config = new ConfigContext(reporter, new TimerFactory(), controller);
        // sdkSwitch sits on a PersistentStateCache with this test's controller, and it is enabled
        // after start.
        Apptimize.sdkSwitch = new SdkSwitch(new PersistentStateCache(app, config, false, false));
        startBound();
        assertTrue(Apptimize.sdkSwitch.isEnabled());

        // Shutting the controller down sends the service's disable message, which arrives through
        // the main looper, so the test polls until the switch reads disabled.
        controller.shutdown();
        waitFor(() -> !Apptimize.sdkSwitch.isEnabled());
    }
}
