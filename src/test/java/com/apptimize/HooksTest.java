/*
 * Tests the method-hook path of ApptimizeBootstrap under Robolectric. Interceptors registered for
 * a reflected Method run when HookEngineStandIn.call dispatches that Method, and the value passed
 * to call comes back as the result. The tests check that hooks are refused where the device is
 * unsupported, that interceptors run in registration order, that a throwing interceptor does not
 * stop the others, that hasPendingCalls counts nested calls, and that MethodTracer buffers traced
 * calls until its flush task runs on the main looper. Static state is shared across tests, so
 * tearDown resets the engine, MethodTracer.current and DebugConfig.enabled after each one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HooksTest {
    /** A method for the hook engine stand-in to hook. */
    public static String greet(String name) {
        return "hello " + name;
    }

    /**
     * Appends "name:firstArg" to a list that several recorders can share, so one list shows both
     * which interceptors ran and in what order. It reads args[0], so it only suits calls made with
     * at least one argument.
     */
    private static final class Recorder extends MethodInterceptor {
        final String name;
        final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public void invoke(Method method, Object object, Object[] args) {
            calls.add(name + ":" + args[0]);
        }
    }

    /**
     * Runs after every test, failing ones too. nestedHookedCallsCountTheirDepth also looks this
     * method up as a public zero-argument hook target, so its signature must stay as it is.
     */
    @After
    public void tearDown() throws Exception {
        HookEngineStandIn.uninstall();
        MethodTracer.current = null;
        DebugConfig.enabled = false;
    }

    @Test
    public void startOnThisMachineReportsHooksUnsupported() {
        // Every reported code is kept, so the assertion below can check that UNSUPPORTED_DEVICE is
        // the first report.
        final List<ErrorCode> reports = new ArrayList<ErrorCode>();
        ErrorReporter reporter = new ErrorReporter() {
            @Override
            void report(ErrorCode code, Object details) {
                reports.add(code);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        ConfigContext config = new ConfigContext(reporter, new TimerFactory(), new ApptimizeController(reporter));

        // The test expects setUp to return false on the Robolectric machine, with the bootstrap
        // left inactive.
        assertFalse(ApptimizeBootstrap.setUp(app, config, false, "key", null));
        assertEquals(ErrorCode.UNSUPPORTED_DEVICE, reports.get(0));
        assertFalse(ApptimizeBootstrap.isActive());

        // Without hooks a registration is dropped and a call goes on as it was.
        List<String> calls = new ArrayList<String>();
        ApptimizeBootstrap.registerHook(greetMethod(), new Recorder("a", calls));
        // The test expects a to hand back its third argument, "r", unchanged, and the empty list
        // shows that the recorder registered just before was never called.
        assertEquals("r", ApptimizeBootstrap.a(null, greetMethod(), "r", "x"));
        assertTrue(calls.isEmpty());
    }

    /**
     * getMethod only finds public members, so greet must stay public. The checked
     * NoSuchMethodException is turned into an AssertionError so that callers need not declare it.
     */
    private static Method greetMethod() {
        try {
            return HooksTest.class.getMethod("greet", String.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void interceptorsRunInOrderAndAThrowingOneDoesNotBreakTheCall() throws Exception {
        HookEngineStandIn engine = HookEngineStandIn.install();
        List<String> calls = new ArrayList<String>();
        Method greet = greetMethod();
        ApptimizeBootstrap.addListenerIfReady(greet, new Recorder("first", calls));
        ApptimizeBootstrap.addListenerIfReady(greet, new Recorder("second", calls));

        // The third argument of call is what comes back, and each recorder sees args[0] = "x", in
        // the order the two were added.
        assertEquals("hello x", engine.call(null, greet, "hello x", "x"));
        assertEquals(2, calls.size());
        assertEquals("first:x", calls.get(0));
        assertEquals("second:x", calls.get(1));

        // This interceptor is added last. The next call still returns "hello y" and both recorders
        // still log, so the exception stays inside this listener, and hasPendingCalls is false
        // afterwards.
        ApptimizeBootstrap.addListenerIfReady(greet, new MethodInterceptor() {
            @Override
            public void invoke(Method method, Object object, Object[] args) {
                throw new IllegalStateException("listener fails");
            }
        });
        calls.clear();
        assertEquals("hello y", engine.call(null, greet, "hello y", "y"));
        assertEquals(2, calls.size());
        assertFalse(ApptimizeBootstrap.hasPendingCalls());
    }

    @Test
    public void nestedHookedCallsCountTheirDepth() throws Exception {
        final HookEngineStandIn engine = HookEngineStandIn.install();
        final Method greet = greetMethod();
        // Only the Method object is needed here as a second, distinct hook key.
        final Method inner = HooksTest.class.getMethod("tearDown");
        final List<Boolean> pending = new ArrayList<Boolean>();
        ApptimizeBootstrap.addListenerIfReady(inner, new MethodInterceptor() {
            @Override
            public void invoke(Method method, Object object, Object[] args) {
                pending.add(ApptimizeBootstrap.hasPendingCalls());
            }
        });
        // The outer interceptor records the pending state and then dispatches the inner call, so
        // the inner interceptor runs while two hooked calls are open. Both entries are true, and
        // the count falls back to none once the outer call returns.
        ApptimizeBootstrap.addListenerIfReady(greet, new MethodInterceptor() {
            @Override
            public void invoke(Method method, Object object, Object[] args) {
                pending.add(ApptimizeBootstrap.hasPendingCalls());
                engine.call(this, inner, null);
            }
        });

        assertFalse(ApptimizeBootstrap.hasPendingCalls());
        engine.call(null, greet, null, "z");
        assertEquals(2, pending.size());
        assertTrue(pending.get(0));
        assertTrue(pending.get(1));
        assertFalse(ApptimizeBootstrap.hasPendingCalls());
    }

    @Test
    public void tracedCallsReachTheTraceOnlyWhenTracingIsOnAndFlushTaskFlushesIt() throws Exception {
        HookEngineStandIn engine = HookEngineStandIn.install();
        Method greet = greetMethod();
        ApptimizeBootstrap.addListenerIfReady(greet, new MethodInterceptor() {
            @Override
            public void invoke(Method method, Object object, Object[] args) {
            }
        });
        Application app = RuntimeEnvironment.getApplication();

        // Tracing off: the tracer opens no trace and a hooked call writes nothing.
        MethodTracer.current = MethodTracer.getInstance(app);
        assertEquals(null, MethodTracer.current.writer);
        engine.call(null, greet, null, "off");

        // Tracing on. The trace file's name is a blank hidden string, so the test hands the tracer its stream.
        DebugConfig.enabled = true;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // A tracer built through its declared constructor belongs to this test alone, and its
        // writer can be swapped before any traced call.
        MethodTracer tracer = (MethodTracer) constructTracer(app);
        tracer.writer = new OutputStreamWriter(trace, "UTF-8");
        MethodTracer.current = tracer;

        engine.call(null, greet, null, "on");
        engine.call(null, greet, null, "again");
        // Two traced calls schedule a flush, but nothing reaches the stream yet: the writes wait
        // for the posted task.
        assertTrue(tracer.flushScheduled);
        assertEquals(0, trace.size());

        // Idling the main looper for 5 s runs the posted flush. This clears flushScheduled and
        // writes two lines, one for "on" and one for "again", and the first of them contains
        // greet's Method.toString().
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(tracer.flushScheduled);
        String[] lines = trace.toString("UTF-8").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains(greet.toString()));
    }

    /**
     * setAccessible lets the reflective call use the Context constructor whatever its access
     * modifier is.
     */
    private static Object constructTracer(Application app) throws Exception {
        java.lang.reflect.Constructor<MethodTracer> constructor =
                MethodTracer.class.getDeclaredConstructor(android.content.Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(app);
    }
}
