/*
 * Exercises the app-facing calls of an SdkController started by StartedSdk: variables, code
 * blocks, feature flags, tracked events, attributes and user id, listeners, test info and history,
 * device id and app version, and pending counts. Configs are built reflectively by make from the
 * model classes' constructors and applied with applyFetchedTestAsync. apply then waits for a fresh
 * "processed" callback, and until keeps the main looper idling so that posted callbacks run.
 * Recorder writes each listener callback into heard as a string, which the tests poll and inspect,
 * and stop tears the SDK down after every test.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The experiment manager and the app-facing calls, through the SdkController that the start sequence builds. */
@RunWith(RobolectricTestRunner.class)
public class ManagerApiTest {
    /**
     * T and S are short names for the rule objects passed to every variant, setting and config.
     * WHEN is a fixed Date that the test compares by equals.
     */
    private static final TargetingRules T = TargetingRules.OVERRIDE;
    private static final VisibilityRules S = VisibilityRules.OVERRIDE;
    private static final Date WHEN = new Date(1234567L);

    /**
     * until polls this list while listener callbacks append to it, possibly from other threads, so
     * each access is synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkInitializer init;
    private SdkController sdk;
    private ExperimentManager manager;

    /** The engine, as Apptimize.setup starts it (controller, service link, record pipeline). */
    @Before
    public void start() {
        // One Recorder is registered for all four listener kinds, so heard shows their relative
        // order.
        sdk = StartedSdk.start(app);
        manager = sdk.getManager();
        Recorder recorder = new Recorder();
        sdk.addExperimentRunListener(recorder);
        sdk.addTestRunListener(recorder);
        sdk.addEnrollmentListener(recorder);
        sdk.addExperimentsProcessedListener(recorder);
    }

    @After
    public void stop() throws Exception {
        StartedSdk.stop();
    }

    @Test
    public void variableGivesDefaultThenVariantValueAndReportsMismatches() throws Exception {
        ApptimizeVar<String> var = new ApptimizeVar<String>("var", String.class, "d", null, null);
        // With no config applied, the declared default "d" comes back.
        assertEquals("d", sdk.getVariableValue(var));
        apply(config(1, asList(experiment())));
        assertEquals("variant-value", sdk.getVariableValue(var));
        // The test expects "plain" to keep the default "d" even though v1 lists a value for it.
        assertEquals("d", sdk.getVariableValue(new ApptimizeVar<String>("plain", String.class, "d", null, null)));
        // A Date variable matches the variant value only when its fourth argument agrees with the
        // value's "p1".
        assertEquals(WHEN, sdk.getVariableValue(new ApptimizeVar<Date>("when", Date.class, null, "p1", null)));
        assertEquals(0, mismatches());

        // Asking for "var" as an Integer when the config holds a String gives the default 7 and
        // logs one VARIABLE_MISMATCH. Asking for "when" with "p2" gives null and logs the second.
        assertEquals(Integer.valueOf(7), sdk.getVariableValue(new ApptimizeVar<Integer>("var", Integer.class, 7, null, null)));
        assertEquals(1, mismatches());
        assertNull(sdk.getVariableValue(new ApptimizeVar<Date>("when", Date.class, null, "p2", null)));
        assertEquals(2, mismatches());
    }

    @Test
    public void codeBlockRunsVariantMethodElseBaselineAndPassesOnRuntimeException() throws Exception {
        apply(config(1, asList(experiment())));
        Block block = new Block();
        // Expected trace: "block" runs variation1. "missing" names no method on Block, "checked"
        // declares a checked exception, and "not-in-config" has no setting, and all three fall
        // back to baseline. "throws" runs fails, and its IllegalStateException is returned instead
        // of thrown, so the log reads variation1, baseline ×3, fails.
        assertNull(sdk.runTestByName("block", block));
        assertNull(sdk.runTestByName("missing", block));
        assertNull(sdk.runTestByName("checked", block));
        assertNull(sdk.runTestByName("not-in-config", block));
        assertEquals("boom", sdk.runTestByName("throws", block).getMessage());
        assertEquals(asList("variation1", "baseline", "baseline", "baseline", "fails"), block.ran);
    }

    @Test
    public void featureFlagIsOnOrOff() throws Exception {
        // "on" has no conditions and is on. "gold" needs tier == gold, which is unset, so it is
        // off. An unknown key is off.
        apply(config(1, Collections.<Experiment>emptyList(), flag("on"), flag("gold", goldTier())));
        assertTrue(sdk.isFeatureFlagOn("on"));
        assertFalse(sdk.isFeatureFlagOn("gold"));
        assertFalse(sdk.isFeatureFlagOn("absent"));
    }

    @Test
    public void trackedEventsReachTheEventLog() {
        sdk.trackEvent("clicked");
        sdk.recordValue("spent", 2.5);
        Map<String, EventRecord> events = new HashMap<String, EventRecord>();
        // Only EVENT records are kept, keyed by name, so other kinds in the pending log do not
        // count towards the two expected.
        for (EventRecord record : manager.eventLog.getPendingEvents()) {
            if (record.kind == EventRecord.Kind.EVENT) {
                events.put(record.name, record);
            }
        }
        assertEquals(2, events.size());
        assertTrue(events.get("clicked").attributes.isEmpty());
        // recordValue stores its number among the event's attributes, while trackEvent leaves them
        // empty.
        assertTrue(events.get("spent").attributes.containsValue(2.5));
    }

    @Test
    public void userAttributesAndCustomerUserIdChangeTargeting() throws Exception {
        apply(config(1, asList(experiment(goldTier())), flag("gold", goldTier())));
        ApptimizeVar<String> var = new ApptimizeVar<String>("var", String.class, "d", null, null);
        assertEquals("d", sdk.getVariableValue(var));
        assertFalse(sdk.isFeatureFlagOn("gold"));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("tier", "gold");
        // Setting tier = gold satisfies goldTier, so both the experiment and the flag switch on.
        sdk.applyAttributes(AttributeNamespace.USER_ATTRIBUTES, attributes);
        assertEquals("variant-value", sdk.getVariableValue(var));
        assertTrue(sdk.isFeatureFlagOn("gold"));

        // A new user id unenrolls with CUSTOMER_USER_ID_CHANGED and clears the user attributes, so
        // the variable falls back to "d".
        sdk.setUserId("user-2");
        until(() -> heard.contains("unenrolled exp CUSTOMER_USER_ID_CHANGED"));
        assertEquals("user-2", manager.getCustomerUserId());
        assertTrue(sdk.getAttributes(AttributeNamespace.USER_ATTRIBUTES).isEmpty());
        assertEquals("d", sdk.getVariableValue(var));
        assertTrue("a flag's decision sticks while it keeps the flag on", sdk.isFeatureFlagOn("gold"));
    }

    @Test
    public void eachListenerIsCalled() throws Exception {
        apply(config(1, asList(experiment())));
        // Applying the config enrolls the device before any variable is read.
        until(() -> heard.contains("enrolled exp"));
        ApptimizeVar<String> var = new ApptimizeVar<String>("var", String.class, "d", null, null);
        sdk.getVariableValue(var);
        sdk.getVariableValue(var);
        // Two reads produce a first-run callback and then a repeat one, and the test-run listener
        // reports the enrolled variant.
        until(() -> heard.contains("run exp v1 false"));
        assertTrue(heard.indexOf("run exp v1 true") < heard.indexOf("run exp v1 false"));
        assertTrue(heard.contains("test exp v1 true"));

        // Revision 2 drops every experiment, and the enrolled test ends with EXPERIMENT_STOPPED.
        apply(config(2, Collections.<Experiment>emptyList()));
        until(() -> heard.contains("unenrolled exp EXPERIMENT_STOPPED"));
    }

    @Test
    public void testInfosAndHistoryListTheEnrolledTests() throws Exception {
        assertTrue(sdk.getTestInfos().isEmpty());
        assertTrue(sdk.getTestHistory().isEmpty());
        apply(config(1, asList(experiment())));
        // One variable read marks the test as participated. History is keyed by experiment id 10,
        // not by name.
        sdk.getVariableValue(new ApptimizeVar<String>("var", String.class, "d", null, null));
        ApptimizeTestInfo info = sdk.getTestInfos().get("exp");
        assertEquals("v1", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        assertEquals(1, sdk.getTestInfos().size());
        assertEquals(Collections.singleton(10L), sdk.getTestHistory().keySet());
    }

    @Test
    public void deviceIdAndAppVersionAreReturned() {
        JsonMapConverter.setDeviceId("device-1");
        // Robolectric's package info for the app supplies the versionName that getAppVersion is
        // expected to return.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2.1";
        assertEquals("device-1", sdk.getDeviceId());
        assertEquals("3.2.1", sdk.getAppVersion());
    }

    /** Off the main thread (e.g. the session-timeout timer) the count goes through the reflective handler. */
    @Test
    public void pendingCountFromAnotherThreadIsPostedToTheMainThread() throws Exception {
        final List<Throwable> thrown = new ArrayList<Throwable>();
        // An exception on another thread would not fail the test by itself, so it is caught here
        // and asserted empty after join.
        Thread timer = new Thread(() -> {
            try {
                manager.updatePendingCount(1);
            } catch (Throwable t) {
                thrown.add(t);
            }
        });
        timer.start();
        timer.join();
        assertEquals(Collections.emptyList(), thrown);
    }

    /** The manager merges the user and the device attributes it is given in one call (the || slip kept only one). */
    @Test
    public void userAndDeviceAttributesGivenTogetherAreBothKept() {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("plan", "pro");
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("model", "x1");
        // A second initializer that runs only the storage and network steps, enough to supply the
        // manager's stores, databases, data provider and upload scheduler.
        SdkInitializer init = new SdkInitializer(new SdkInitTask("key", app, new Properties(), new ApptimizeOptions(),
                null, "guid", new ConfigState(Apptimize.config, null), new DeveloperModeChecker(false)));
        init.setUpStorage();
        init.setUpNetwork();
        // The user and device maps go in as separate constructor arguments, and both must come
        // back out.
        ExperimentManager other = new ExperimentManager(init.stateStore,
                new EventLog(Apptimize.config.getClock(), init.recorder.uploader, null), init.payloadStore,
                new MetricsRecorder(), new PrefixedAttributes(), new AttributeResolver(), init.dataProvider,
                new EnrollmentStore(Apptimize.config.getClock()), null, null, null, null, init.attributes, "key", null,
                null, user, device, init.snapshotDatabase, init.cacheDatabase, new RunnableDispatcher(),
                init.uploadScheduler, app, Apptimize.config, new ConfigState(Apptimize.config, null), false, true);
        try {
            assertEquals("pro", other.getUserAttributes().get("plan"));
            assertEquals("x1", other.getDeviceAttributes().get("model"));
        } finally {
            // shutdown runs even when an assertion fails.
            other.shutdown();
        }
    }

    private void apply(ExperimentConfig config) throws Exception {
        // Counting the earlier "processed" entries first means an old callback cannot satisfy the
        // wait for this apply.
        final int processed = Collections.frequency(heard, "processed");
        manager.applyFetchedTestAsync(config, "user", null, false);
        until(() -> Collections.frequency(heard, "processed") > processed);
    }

    /**
     * Each round idles the main looper so posted callbacks run, then checks the condition. After
     * 10 s the assertion fails, and otherwise the loop sleeps 5 ms between rounds.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not reached", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private static int mismatches() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log item counts only when its whole message equals the enum constant's name.
            count += ErrorCode.VARIABLE_MISMATCH.name().equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    /** The config model has no builder (it is read from JSON, whose keys are blank): its own constructors. */
    private static <X> X make(Class<X> type, Object... args) throws Exception {
        // The first declared constructor with a matching parameter count is used, so the arguments
        // must suit that one. A type mismatch surfaces as IllegalArgumentException from
        // newInstance.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length == args.length) {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(args));
            }
        }
        throw new AssertionError(type);
    }

    private static ExperimentConfig config(int revision, List<Experiment> experiments, FeatureRule... flags)
            throws Exception {
        // Only revision, experiments and flags differ between tests, and the other values stay
        // fixed.
        return make(ExperimentConfig.class, 4, "cfg", revision, Collections.emptyList(), asList("k"), T, S,
                experiments, Collections.emptyList(), Collections.emptyList(), asList(flags));
    }

    /** Experiment 10: variant 101 (v1) is the one chosen, variant 102 (v0) is not. */
    private static Experiment experiment(TargetingRule... targeting) {
        List<VariantSetting> values = asList(new StringSetting("var", "variant-value", false, T, S),
                new StringSetting("plain", "x", true, T, S), new DateTimeVariantValue("when", WHEN, "p1", false, T, S),
                block("block", "variation1"), block("missing", "noSuchMethod"), block("checked", "checked"),
                block("throws", "fails"));
        // The v0 variant lists only "var", with the value "other".
        List<VariantSetting> otherValues = Collections.<VariantSetting>singletonList(new StringSetting("var", "other", false, T, S));
        return new Experiment(10L, "exp", 101L, asList(new Variant(T, S, 101L, 10L, "exp", "t", "v1", values, 1000L, 1L, 1),
                new Variant(T, S, 102L, 10L, "exp", "t", "v0", otherValues, 1000L, 1L, 0)),
                new TargetingRules(asList(targeting)), S);
    }

    private static VariantSetting block(String name, String method) {
        // Each code block setting names the Block method that the variant runs.
        return new CodeBlockVariant(name, method, false, T, S);
    }

    private static TargetingRule goldTier() throws Exception {
        // A comparison rule that holds when the attribute "tier" equals "gold".
        return make(TargetingRule.class, RuleType.COMPARISON, new LiteralOperand("tier"), RuleOperator.EQUALS, "gold",
                Apptimize.config);
    }

    private static FeatureRule flag(String key, TargetingRule... conditions) throws Exception {
        // Each listed condition becomes one of the flag's targeting rules, and with none the flag
        // has no conditions.
        return make(FeatureRule.class, key, asList(conditions), true, false, false);
    }

    /**
     * Public and static so that reflection can create it and find its methods by name. ran records
     * each method that actually runs.
     */
    public static class Block extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }

        public void fails() {
            ran.add("fails");
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Each callback becomes one space-separated string, so the tests can match exact callback
     * sequences with contains and indexOf.
     */
    private class Recorder implements Apptimize.OnExperimentRunListener, Apptimize.OnTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener, Apptimize.OnExperimentsProcessedListener {
        public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
            heard.add("run " + experimentName + " " + variantName + " " + firstRun);
        }

        public void onTestRun(ApptimizeTestInfo testInfo, boolean enrolledInVariant) {
            heard.add("test " + testInfo.getTestName() + " " + testInfo.getEnrolledVariantName() + " " + enrolledInVariant);
        }

        public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
            heard.add("enrolled " + testInfo.getTestName());
        }

        public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
            heard.add("unenrolled " + testInfo.getTestName() + " " + reason);
        }

        public void onExperimentsProcessed() {
            heard.add("processed");
        }
    }
}
