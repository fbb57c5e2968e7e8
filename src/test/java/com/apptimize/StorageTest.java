/*
 * Tests the SDK's on-device storage under Robolectric. The areas covered are the preference store
 * and its process lock, PidLockFile, PersistentSettings saving to and loading from a database
 * file, the PersistentStateCache crash guard and its server lists, stale-file cleanup and the
 * payload store. Each test gets a fresh ConfigContext whose Reporter records every reported error
 * code, and PreferenceStore is initialised with that config before the test. Afterwards the
 * store's static instance is nulled by reflection and StartedSdk.stop resets the SDK statics, so
 * no test sees another's singletons. The load helper checks what a save wrote by building a new
 * PersistentSettings over the same "t.db" file.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Context context;
    private ConfigContext config;

    /**
     * Keeps only the codes passed to report and drops their details; the list is synchronized so
     * the test thread can read codes added on other threads.
     */
    private static final class Reporter extends ErrorReporter {
        final List<ErrorCode> codes = Collections.synchronizedList(new ArrayList<ErrorCode>());

        @Override
        void report(ErrorCode code, Object details) {
            codes.add(code);
        }
    }

    /**
     * A SharedState whose only behaviour is releasing saved on submit, so a test can wait for
     * PersistentSettings to finish a save; its checksum is always 0 and flush and load do nothing.
     */
    private static final class State implements SharedState {
        final CountDownLatch saved = new CountDownLatch(1);

        public long getChecksum() { return 0; }
        public void flush() { }
        public void submit() { saved.countDown(); }
        public void load() { }
    }

    /**
     * An in-memory setting under the fixed key "setting": a save reads value, a load writes into
     * it, and excluded lets a test make isExcluded return true.
     */
    private static final class Setting<T> extends SettingReader<T> {
        T value;
        boolean excluded;

        Setting(T value) { this.value = value; }
        String getKey() { return "setting"; }
        T getValue() { return value; }
        void setValue(T value) { this.value = value; }
        boolean isExcluded() { return excluded; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Reporter reporter = new Reporter();
        // The same reporter goes to both the ConfigContext and the ApptimizeController.
        config = new ConfigContext(reporter, new TimerFactory(), new ApptimizeController(reporter));
        // Run before every test so the tests can call PreferenceStore.getInstance.
        PreferenceStore.init(config);
    }

    @After
    public void resetStatics() throws Exception {
        // Nulls the private static instance by reflection so the next test's init does not find
        // this test's store.
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Also clears the SDK statics left by tests that start the SDK.
        StartedSdk.stop();
    }

    @Test
    public void preferencesAreReadBackUnderTheNoOpLockAndLostUnderTheBlankNamedLockFile() {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // Before openStorage, writes are read back, and after clear the read falls back to its
        // default "d".
        prefs.putString(context, "s", "text");
        assertEquals("text", prefs.getString(context, "s", null));
        prefs.clear(context);
        assertEquals("d", prefs.getString(context, "s", "d"));

        // Started, the lock is a PidLockFile whose blank name makes it the files directory: locking fails (logged)
        // and the edit or read never runs, so a read gives its default.
        prefs.openStorage(context);
        prefs.putString(context, "s", "text");
        assertEquals("d", prefs.getString(context, "s", "d"));
        // Booleans and longs also come back as the defaults passed in.
        assertTrue(prefs.getBoolean(context, "b", true));
        assertEquals(7L, prefs.getLong(context, "l", 7L));
    }

    @Test
    public void pidLockFileLocksWithThePidAndUnlocks() throws Exception {
        // Placed in the files directory under a fixed name.
        File file = new File(context.getFilesDir(), "lock");
        PidLockFile lock = new PidLockFile(file);
        lock.lock();
        // A second channel on the file from the same JVM: tryLock throws
        // OverlappingFileLockException instead of returning null, because this JVM already holds a
        // lock on the file.
        try (FileChannel other = new RandomAccessFile(file, "rw").getChannel()) {
            try {
                other.tryLock();
                fail("the file is locked");
            } catch (OverlappingFileLockException expected) {
            }
            // While the lock is held, the file holds the current process id as decimal text.
            assertEquals(String.valueOf(android.os.Process.myPid()), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            lock.unlock();
            // After unlock, the other channel can take the lock, which it then releases at once.
            other.tryLock().release();
        }
        lock.unlock(); // a second unlock is logged, not thrown
    }

    /**
     * Registers a fresh Setting with the given start value and runs loadAll. A non-null start
     * tells the outcomes apart: null back means loadAll set the value to null, and the start back
     * means loadAll left it untouched.
     */
    private Long load(Long start) {
        Setting<Long> setting = new Setting<Long>(start);
        // A new instance on the same "t.db", so only what was stored in the database can reach the
        // setting.
        PersistentSettings settings = new PersistentSettings(new State(), new DatabaseProvider(context, "t.db"), config);
        settings.registerSetting(PersistentSettings.longSetting, setting);
        settings.loadAll();
        return setting.value;
    }

    @Test
    public void settingIsSavedAfterItsDelayAndLoadedBackByANewInstance() throws Exception {
        // An untracked cache (fourth argument false), so the save is allowed; compare the tracked
        // one at the next test.
        config.setConfig(new PersistentStateCache(context, config, false, false));
        State state = new State();
        PersistentSettings settings = new PersistentSettings(state, new DatabaseProvider(context, "t.db"), config);
        settings.registerSetting(PersistentSettings.longSetting, new Setting<Long>(42L));
        // Returns at once; the save runs after the delay, and its submit on the State counts down
        // saved.
        settings.saveDelayed(50);
        assertTrue(state.saved.await(5, TimeUnit.SECONDS));
        ExecutorHolder.scheduler.submit(() -> { }).get(5, TimeUnit.SECONDS); // the save's transaction has ended
        assertEquals(Long.valueOf(42L), load(null));
    }

    @Test
    public void saveHonoursTheGuardAndExclusionAndSkipsUnparseableValues() throws Exception {
        PersistentSettings settings = new PersistentSettings(new State(), new DatabaseProvider(context, "t.db"), config);
        Setting<Long> setting = new Setting<Long>(7L);
        settings.registerSetting(PersistentSettings.longSetting, setting);
        config.setConfig(new PersistentStateCache(context, config, false, true)); // tracked and not enabled
        settings.saveAll();
        // The guard stopped the save: the start 1L comes back as null, not 7.
        assertNull(load(1L));
        config.setConfig(new PersistentStateCache(context, config, false, false));
        settings.saveAll();
        // With the untracked cache the 7 is stored and loads back.
        assertEquals(Long.valueOf(7L), load(null));
        setting.excluded = true;
        settings.saveAll();
        // Once excluded, the setting is not saved, and the 7 stored before no longer loads either.
        assertNull(load(1L));

        // A second settings object writes a JSONArray under the same key "setting" in the same
        // database, which the long loader then reads.
        PersistentSettings arrays = new PersistentSettings(new State(), new DatabaseProvider(context, "t.db"), config);
        arrays.registerSetting(PersistentSettings.arraySetting, new Setting<JSONArray>(new JSONArray().put(1)));
        arrays.saveAll();
        assertEquals(Long.valueOf(3L), load(3L)); // not a number: logged, not applied
    }

    /**
     * Copies the listing into a mutable list so callers can call removeAll on it.
     */
    private static List<String> names(File dir) {
        return new ArrayList<String>(Arrays.asList(dir.list()));
    }

    @Test
    public void crashGuardFileIsLeftAndUnreportedBecauseItsCharsetNameIsBlank() throws Exception {
        JsonMapConverter.setDeviceId("device-1");
        PersistentStateCache guard = new PersistentStateCache(context, config, false, true);
        // A tracked guard is active as soon as it is built.
        assertTrue(guard.isActive());
        final File dir = context.getCacheDir();
        // A listing taken before the wrapped call, so the listing inside it keeps only files
        // created during the call.
        final List<String> before = names(dir);
        final List<String> during = new ArrayList<String>();
        // ListenerEntry calls the listener's onPaused inside the guard, so the listing taken there
        // shows the guard's file while it exists.
        new ListenerEntry(guard, new ForegroundListener() {
            public void onStarted(Activity activity) { }
            public void onResumed(Activity activity) { }
            public void onPaused() {
                during.addAll(names(dir));
                during.removeAll(before);
            }
        }).onPaused();
        // Exactly one new file exists while the wrapped call runs.
        assertEquals(1, during.size());
        // The listener's name cannot be encoded (blank charset name): writeCacheFile leaves an empty file and
        // reports failure, so the guard does not delete it after the run.
        File guardFile = new File(dir, during.get(0));
        assertTrue(guardFile.exists());
        assertEquals(0, guardFile.length());

        // Next start: reading it fails too (blank charset name), so it is neither reported nor removed.
        Reporter next = new Reporter();
        // A new ConfigContext with its own reporter acts as the next process start; reportPending
        // there looks at what the earlier run left.
        ConfigContext nextConfig = new ConfigContext(next, new TimerFactory(), null);
        new PersistentStateCache(context, nextConfig, false, true).reportPending(nextConfig);
        assertTrue(next.codes.isEmpty());
        assertTrue(guardFile.exists());
        // The file goes only through this explicit delete.
        guard.deleteCacheFile();
        assertFalse(guardFile.exists());
    }

    @Test
    public void serverListsDecideIsEnabled() throws Exception {
        // Saves the statics this test changes, directly or through applyServerConfig, so finally
        // can restore them.
        Map<String, Object> sessionCache = Apptimize.sessionCache;
        Boolean offline = Apptimize.offlineFlag;
        JsonMapConverter.setDeviceId("device-1");
        // The enable and the block list are both read under the blank key.
        JSONObject other = new JSONObject().put("", new JSONArray().put("other"));
        JSONObject self = new JSONObject().put("", new JSONArray().put("device-1"));
        try {
            assertTrue(new PersistentStateCache(context, config, false, false).isEnabled()); // untracked: always on
            PersistentStateCache guard = new PersistentStateCache(context, config, false, true);
            // A tracked guard stays disabled until a server list names this device.
            assertFalse(guard.isEnabled());
            guard.applyServerConfig(other);
            // A list naming only another device leaves it disabled.
            assertFalse(guard.isEnabled());
            Apptimize.sessionCache = null;
            guard.applyServerConfig(self);
            assertTrue(guard.isEnabled());
            assertNotNull(Apptimize.sessionCache); // newly enabled: the SDK is set up again
            Apptimize.sessionCache = null;
            guard.applyServerConfig(self);
            // Only the change from disabled to enabled sets the SDK up; a repeat of the same list
            // does not.
            assertNull(Apptimize.sessionCache); // already enabled: no second set-up

            Reporter next = new Reporter();
            ConfigContext nextConfig = new ConfigContext(next, new TimerFactory(), null);
            PersistentStateCache restarted = new PersistentStateCache(context, nextConfig, false, true);
            // Built again with a new config, the tracked guard is not active.
            assertFalse(restarted.isActive());
            restarted.reportPending(nextConfig);
            // The next start reports exactly one code, DEVICE_BLOCKED.
            assertEquals(Collections.singletonList(ErrorCode.DEVICE_BLOCKED), next.codes);
        } finally {
            Apptimize.sessionCache = sessionCache;
            Apptimize.offlineFlag = offline;
        }
    }

    /**
     * Creates an empty file, or truncates an existing one, and returns it.
     */
    private static File touch(File file) throws Exception {
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void staleFilesAreDeletedAtBootstrapAndUnneededImagesByTheCleaner() throws Exception {
        File stale = touch(new File(context.getCacheDir(), "left-over"));
        ImageLoader loader = new ImageLoader(context);
        File images = ImageLoader.cacheDirectory(context);
        URI needed = URI.create("file:///needed.png");
        // Named with fileNameFor(needed), so the cleaner can match this file to the needed URI.
        File neededImage = touch(new File(images, loader.fileNameFor(needed)));
        File oldImage = touch(new File(images, "old"));
        PayloadStore store = new PayloadStore(new DatabaseProvider(context, "p.db"), config);
        // Two StateHolders over one store; bootstrap removes the stale cache file and leaves the
        // images directory in place.
        SdkController.bootstrap(new StateHolder(store), new StateHolder(store), context, config);
        assertFalse(stale.exists()); // blank prefixes: every plain file in the cache directory counts as stale
        assertTrue(images.isDirectory());

        // Runs the cleaner on this thread with one needed URI: the file named for it stays and the
        // other image is deleted.
        new CacheCleaner(loader, Collections.singleton(needed)).run();
        assertTrue(neededImage.exists());
        assertFalse(oldImage.exists());
    }

    /** The store as setup binds it: its method name is blank, so its bridge sends but has no method to replay. */
    @Test
    public void payloadEntriesFromJsonAreSentAndReadBackWithTheirChecksum() throws Exception {
        // Resets the offline flag and runs setup, so the store fetched next is the one the service
        // link holds.
        StartedSdk.start(context);
        PayloadStore store = (PayloadStore) StartedSdk.bound(PayloadStore.class);
        // The empty store's checksum, kept to show that adding an entry changes it.
        long empty = store.getChecksum();
        store.addFromJson(new JSONObject().put("a", 1));
        store.submit();
        assertEquals(1, store.getEntries().size());
        assertEquals(1L, store.getEntries().get(0).get("a")); // JSON numbers come back as Long
        long one = store.getChecksum();
        assertNotEquals(empty, one);
        store.addFromJson(new JSONObject().put("a", 1)); // the same entry again: no change, nothing to send
        assertEquals(1, store.getEntries().size());
        assertEquals(one, store.getChecksum());
    }
}
