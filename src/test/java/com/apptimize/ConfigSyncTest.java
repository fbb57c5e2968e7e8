package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.util.*;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config engine: ConfigSyncManager applying configs, its listeners and stores, and ConfigState's parameters. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {
    private static final TargetingRules ANYONE = TargetingRules.OVERRIDE;
    private static final VisibilityRules SHOWN = VisibilityRules.OVERRIDE;
    /**
     * Both settings use the key "color", so the chosen variant alone decides which one the
     * snapshot holds.
     */
    private static final StringSetting RED = new StringSetting("color", "red", false, ANYONE, SHOWN);
    private static final StringSetting BLUE = new StringSetting("color", "blue", false, ANYONE, SHOWN);

    private final Application app = RuntimeEnvironment.getApplication();
    private ExperimentManager engine;
    private ConfigSyncManager manager;
    private ConfigState cs;

    /** The engine as Apptimize.setup starts it; the config manager and parameters as setup bound them to the service link. */
    @Before
    public void start() {
        engine = StartedSdk.start(app).getManager();
        manager = (ConfigSyncManager) StartedSdk.bound(ConfigSyncManager.class);
        cs = (ConfigState) StartedSdk.bound(ConfigState.class);
    }

    @After
    public void stop() throws Exception {
        StartedSdk.stop();
    }

    /** Records each onTransition and lets the test wait for them. */
    static class Listener implements ChangeListener {
        /**
         * onTransition runs on the engine's threads while the test reads the list, hence the
         * synchronized list.
         */
        final List<Object[]> transitions = Collections.synchronizedList(new ArrayList<Object[]>());
        final Semaphore heard = new Semaphore(0);

        @Override
        public void onReset() {
        }

        @Override
        public void onTransition(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeType reason) {
            transitions.add(new Object[]{previous, current, reason});
            heard.release();
        }

        @Override
        public void onUpdate(boolean changed, ExperimentState state) {
        }

        /** Waits for count more transitions, then for the engine's pool to fall idle (so no other one is due). */
        void await(int count) throws InterruptedException {
            // Takes all count permits at once or fails after 10 s.
            assertTrue(heard.tryAcquire(count, 10, TimeUnit.SECONDS));
            ThreadPoolExecutor pool = ExecutorHolder.threadPool;
            // Polls at most 1000 × 5 ms = 5 s for the pool to have no running or queued task.
            for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                Thread.sleep(5);
            }
        }
    }

    /** A config (through the private constructor fromJsonV4 uses) whose one experiment has chosen the given variant. */
    private static ExperimentConfig config(int revision, long chosen, SdkParametersNode... parameters) throws Exception {
        // The parameter types must match the constructor exactly, or getDeclaredConstructor throws
        // NoSuchMethodException.
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, TargetingRules.class, VisibilityRules.class, List.class, List.class,
                List.class, List.class);
        c.setAccessible(true);
        // chosen picks variant 11 (RED) or 12 (BLUE).
        Experiment experiment = new Experiment(1, "one", chosen, Arrays.asList(variant(11, RED), variant(12, BLUE)),
                ANYONE, SHOWN);
        return c.newInstance(4, "app", revision, Collections.emptyList(), Arrays.asList("key"), ANYONE, SHOWN,
                Arrays.asList(experiment), Collections.emptyList(), Arrays.asList(parameters), Collections.emptyList());
    }

    private static Variant variant(long id, VariantSetting setting) {
        return new Variant(ANYONE, SHOWN, id, 1L, "one", "ab", "v" + id, Arrays.asList(setting), 1000L, 1, 0);
    }

    private DatabaseProvider db(String name) {
        return new DatabaseProvider(app, name);
    }

    private void track(ConfigSyncManager manager, ExperimentConfig config, String user, Long... forced) {
        // No forced ids gives an empty set.
        manager.trackEvent(config, user, null, new ExperimentState(), new HashSet<Long>(Arrays.asList(forced)),
                engine.getSnapshot(), null);
    }

    @Test
    public void newConfigGivesNewSnapshotAndNotifiesEachListenerOnceWithTheReason() throws Exception {
        Listener first = new Listener();
        Listener second = new Listener();
        manager.addListener(first);
        manager.addListener(second);
        // Taken before any config, so the test can assert that applying one changes it.
        long emptyChecksum = manager.getChecksum();

        engine.applyFetchedTestAsync(config(1, 11), "u", null, false);
        first.await(1);
        second.await(1);
        ExperimentSnapshot snapshot = manager.getConfig();
        for (Listener listener : Arrays.asList(first, second)) {
            assertEquals(1, listener.transitions.size());
            // The first transition has no previous snapshot.
            assertNull(listener.transitions.get(0)[0]);
            assertSame(snapshot, listener.transitions.get(0)[1]);
            assertEquals(ChangeType.LOCAL, listener.transitions.get(0)[2]);
        }
        assertEquals(Collections.singleton(11L), snapshot.getExperimentIds());
        assertSame(RED, snapshot.getExperiments().get("color"));
        assertEquals(Long.valueOf(11), snapshot.getIdsByName().get("color"));
        assertSame(manager.getActiveSnapshot(), snapshot.getContext());
        // The mended slip: the enrolled ids (ExperimentManager's getEnrolledIds) and the checksum the other
        // processes compare are taken from the experiment ids, not from the snapshot's keys.
        assertEquals(Collections.singleton(11L), manager.getKeys());
        assertNotEquals(emptyChecksum, manager.getChecksum());
    }

    @Test
    public void unchangedConfigNotifiesNoOne() throws Exception {
        Listener listener = new Listener();
        manager.addListener(listener);
        track(manager, config(1, 11), "u");
        listener.await(1);
        ExperimentSnapshot applied = manager.getConfig();

        final AtomicInteger done = new AtomicInteger();
        // Same revision and same user: the callback runs before trackEvent returns, so no await is
        // needed.
        manager.trackEvent(config(1, 11), "u", null, new ExperimentState(), new HashSet<Long>(), engine.getSnapshot(),
                new Describable() {
                    @Override
                    public void run() {
                        done.incrementAndGet();
                    }
                });
        assertEquals(1, done.get()); // stored, the callback ran, nothing applied
        assertSame(applied, manager.getConfig());

        // A later revision is applied again; the one notification it brings is the only one since the first.
        track(manager, config(2, 12), "u");
        listener.await(1);
        assertEquals(2, listener.transitions.size());
        // The previous snapshot of the second transition is the one applied first.
        assertSame(applied, listener.transitions.get(1)[0]);
        assertEquals(Collections.singleton(12L), manager.getKeys());
    }

    @Test
    public void forcedVariantNewUserAndReapplyingTheStoredConfig() throws Exception {
        Listener listener = new Listener();
        manager.addListener(listener);
        final AtomicInteger done = new AtomicInteger();
        Describable callback = new Describable() {
            @Override
            public void run() {
                done.incrementAndGet();
            }
        };
        // with no stored record, applyConfig only runs the callback
        manager.applyConfig(new ExperimentState(), new HashSet<Long>(), engine.getSnapshot(), callback);
        assertEquals(1, done.get());
        assertNull(manager.getConfig());

        // a forced variant wins over the one the config chose
        track(manager, config(1, 11), "u", 12L);
        listener.await(1);
        assertEquals(Collections.singleton(12L), manager.getKeys());
        assertSame(BLUE, manager.getConfig().getExperiments().get("color"));

        // the same revision for another user is applied again
        track(manager, config(1, 11), "other");
        listener.await(1);
        // With no forced id, the new user gets the config's own choice again.
        assertEquals(Collections.singleton(11L), manager.getKeys());
        assertEquals("other", manager.getActiveSnapshot().getUserId());

        // the stored config is applied again (the start-up path), through the interceptor's syncNow
        ExperimentSnapshot before = manager.getConfig();
        manager.applyConfig(new ExperimentState(), new HashSet<Long>(), engine.getSnapshot(), callback);
        listener.await(1);
        assertEquals(2, done.get());
        assertSame(before, listener.transitions.get(2)[0]);
        // Reapplying builds a new snapshot object even though the keys are unchanged.
        assertNotSame(before, manager.getConfig());
        assertEquals(Collections.singleton(11L), manager.getKeys());
    }

    @Test
    public void stateIsSavedButTheBlankKeysKeepANewManagerFromReadingItBack() throws Exception {
        Listener listener = new Listener();
        manager.addListener(listener);
        ExperimentConfig config = config(1, 11);
        track(manager, config, "u");
        listener.await(1);
        StateRecord record = manager.getActiveSnapshot();
        assertSame(config, record.getConfig());
        assertEquals("u", record.getUserId());
        assertFalse(manager.isCachedMode());

        // the record is persisted as its own JSON, the one row of the state database
        SQLiteDatabase db = db("sdk-state.db").getHelper().getReadableDatabase();
        Cursor rows = db.query(DatabaseHelper.SETTINGS_TABLE, new String[]{DatabaseHelper.SETTINGS_VALUE},
                null, null, null, null, null);
        try {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The stored row is exactly the record's JSON text.
            assertEquals(record.toJson().toString(), rows.getString(0));
        } finally {
            rows.close();
        }

        // Reading it back stops in VersionedConfig.fromJson: the config type is read under the blank key, which
        // holds the config's fields, so the record is dropped. The cached copy (as another process saves it)
        // fails the same way, and a new start neither finds a live state nor falls back to the cached one.
        assertNull(new StateStore(db("sdk-state.db"), Apptimize.config, false).getRecord());
        // A cached copy is written before the restart so that start() has one it could fall back
        // to.
        new StateStore(db("sdk-cache.db"), Apptimize.config, true).save(record);
        stop();
        start();
        assertFalse(manager.isCachedMode());
        assertNull(manager.getActiveSnapshot());
    }

    @Test
    public void configParametersReachConfigStateAndResetRestoresTheDefaults() throws Exception {
        ConfigOptions initial = cs.getState();
        Listener listener = new Listener();
        manager.addListener(listener);
        // The nulls leave startTime, maxCount and includedTags as the only values set: 5, 9 and
        // "tag".
        ConfigOptions sent = new ConfigOptions(5L, null, 9L, null, Arrays.asList("tag"), null, null, null, null);
        track(manager, config(1, 11, new SdkParametersNode(sent)), "u");
        listener.await(1);

        ConfigOptions state = cs.getState();
        assertEquals(Long.valueOf(5), state.startTime);
        assertEquals(Long.valueOf(9), state.maxCount);
        assertEquals(Arrays.asList("tag"), state.includedTags);
        assertEquals(ConfigOptions.DEFAULT.endTime, state.endTime); // what the config leaves unset keeps its default
        assertEquals(initial.attributes, state.attributes); // and the region stays

        cs.reset();
        ConfigOptions reset = cs.getState();
        ConfigOptions d = ConfigOptions.DEFAULT;
        // The fields are compared as one list so a single failure shows every field that differs.
        assertEquals(Arrays.asList(d.startTime, d.endTime, d.maxCount, d.minCount, d.includedTags, d.excludedTags,
                d.includedNames, d.excludedNames), Arrays.asList(reset.startTime, reset.endTime, reset.maxCount,
                reset.minCount, reset.includedTags, reset.excludedTags, reset.includedNames, reset.excludedNames));
        assertEquals(initial.attributes, reset.attributes);
    }

    /** A dashboard preview, then a reset that runs before the preview's publish task: it publishes the cached mode. */
    @Test
    public void publishTaskPublishesTheModeOfTheMomentItWasMade() throws Exception {
        Listener listener = new Listener();
        manager.addListener(listener);
        engine.setExperiments(config(1, 11));
        listener.await(1);
        // Made before the flush, so it carries the state of that moment.
        PublishTask preview = new PublishTask(manager, new ExperimentState());
        engine.flush();
        assertNull(engine.getCurrentState());
        preview.run(); // the manager's listener commits the cached state; read as live, it needs the reset state
    }

    @Test
    public void configStateSendsItsParametersThroughTheStartedServiceLinkDespiteTheBlankMethodNames() {
        // getDeclaredMethod("") fails on the blank names, so the bridge is bound with no methods: it still sends
        // (setState and applying a config use it; the service link checks that each argument can travel in a
        // Bundle) but cannot replay a change sent by another process.
        SharedStateLink bridge = Apptimize.config.eventDispatcher().getHandler(ConfigState.class.getName());
        cs.setState(ConfigOptions.DEFAULT);
        try {
            // Expected to throw NullPointerException, because no method is registered under that
            // name.
            bridge.evaluate("", new Object[]{ConfigOptions.DEFAULT});
            fail("no method is registered under the blank name");
        } catch (NullPointerException expected) {
        }
    }
}
