package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The public facade of the SDK.
 */
public class Apptimize {
    /**
     * Log tag shared by the SDK's classes.
     */
    static final String TAG = Apptimize.class.getSimpleName();

    /** Opaque values (always 0) that only guard dead branches. */
    static int flowFlag;
    static int flowState;
    static int mode;
    static int verboseFlag;

    /** The offline switch that the network client checks; null before setup. */
    static ConnectivityChecker connectivity;

    /** The offline flag set before setup, to apply once the switch exists; null when none was set. */
    static Boolean offlineFlag;

    /** The engine behind the facade, set once the SDK is set up. */
    static SdkController readyInternal;

    /** The per-process controller of the engine (its Messenger serves ApptimizeService), or null before setup. */
    static ApptimizeController getInstance() {
        return readyInternal == null ? null : readyInternal.getPlatformState();
    }

    /** The SDK's enable state; its log() tells a call to stop when the SDK is off. */
    static SdkSwitch sdkSwitch;

    /** Values stored for dynamic variables. */
    static final Map<ApptimizeVar, Object> dynamicVars = new ConcurrentHashMap<ApptimizeVar, Object>();

    /** The variation method chosen per code-block experiment name. */
    static final Map<String, String> variationMethods = new ConcurrentHashMap<String, String>();

    /** The SDK context container (error reporter, timers, per-process controller), built by setup. */
    static ConfigContext config;

    /** Opened once the manager has processed its experiments; setup waits on it up to the metadata timeout. */
    static CountDownLatch initLatch = new CountDownLatch(1);

    /** Values cached for the current setup; a new setup starts it empty. */
    static Map<String, Object> sessionCache = new HashMap<String, Object>();

    /** The stored-record pipeline of the event database; flushed at shutdown. */
    static EventUploadController tracker;

    /** The experiment manager of the ready SDK. */
    static ExperimentManager experimentManager;

    /** The watchdog of the main thread and the dispatcher; started by the start sequence, stopped at shutdown. */
    static Watchdog watchdog;

    /** Hidden strings: the developer-mode flag's key, and log messages. */
    private static final String[] strings = { "", "", "" };

    // -----------------------------------------------------------------------------------------
    // Setup and the start sequence
    // -----------------------------------------------------------------------------------------

    /** Sets the SDK up with the app key and default options; call it from the app's Application.onCreate. */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    /**
     * Sets the SDK up with the app key and options: builds the context container, the crash guard and the offline
     * switch, then runs the start sequence (initialize), and waits for the metadata as long as the options ask.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        // Only the application context is used, so an Activity passed in is not held.
        final Context app = context.getApplicationContext();
        final AtomicReference<Boolean> debuggable = new AtomicReference<Boolean>(Boolean.FALSE);
        // The debuggable check runs on its own thread while the rest is built, and it is joined
        // before its result is read.
        final StartupThread debugCheck = new StartupThread(app, debuggable);
        debugCheck.start();
        config = new EngineSupplier().get();
        // A new latch for each setup, so a second setup waits for its own processing, not for a
        // count already reached.
        initLatch = new CountDownLatch(1);
        connectivity = new ConnectivityChecker();
        // An offline choice made before setup is applied to the new switch.
        if (offlineFlag != null) {
            connectivity.setOffline(offlineFlag);
        }
        JsonMapConverter.setDeviceId(loadDeviceId(app));
        try {
            debugCheck.join();
        } catch (InterruptedException e) {
            // The interrupt status is restored. Setup goes on with what debuggable holds, which is
            // FALSE if the check had not finished.
            Thread.currentThread().interrupt();
        }
        final Properties properties = new Properties();
        try {
            final Settings settings = readServerConfig(properties);
            final Boolean debugFlag = SdkController.readDebugFlag(properties);
            final PersistentStateCache crashGuard = new PersistentStateCache(app, config, false, debuggable.get());
            config.setConfig(crashGuard);
            // The switch exists before the start sequence, so calls made during start already see
            // it.
            sdkSwitch = new SdkSwitch(crashGuard);
            final String storedId = AppEnvironment.loadPersistedValue(app, config);
            // A debug flag in the properties wins over the app's debuggable flag.
            final DeveloperModeChecker developerModeChecker = new DeveloperModeChecker(debugFlag != null ? debugFlag : debuggable.get());
            saveDeveloperModeFlag(app, storedId, developerModeChecker.getValue());
            initialize(app, appKey, storedId, new NetworkClient(settings, new SecureRandom(), new AppInfo(AppEnvironment.getDeviceDescription(), AppEnvironment.getSdkVersion()), appKey, config, connectivity), developerModeChecker, options, properties, new ConfigState(config, SdkController.readRegion(properties)));
        } catch (ConfigurationException ex) {
            // A configuration error only logs. The SDK stays not set up and the metadata wait is
            // skipped.
            Log.e(TAG, strings[1], ex);
            return;
        }
        // The metadata wait runs only after the start sequence has been handed to SafeRunner.
        SafeRunner.run(TAG, new UpdateMetaDataTask(options, new StopReason(strings[2])));
    }

    /** Runs the start sequence (SdkInitTask) that builds every part of the SDK and makes it the ready engine. */
    static void initialize(Context context, String appKey, String storedId, NetworkClient apiClient, DeveloperModeChecker developerModeChecker, ApptimizeOptions options, Properties properties, ConfigState configState) {
        SafeRunner.run(TAG, new SdkInitTask(appKey, context, properties, options, apiClient, storedId, configState, developerModeChecker));
    }

    /** The server settings of the app's properties; a key or value the SDK does not accept throws. */
    static Settings readServerConfig(Properties properties) {
        SdkController.validateProperties(properties);
        return new Settings();
    }

    /** Stores whether this run is in developer mode, for the user with the stored id. */
    static void saveDeveloperModeFlag(Context context, String storedId, boolean developerMode) {
        // The key includes the stored id, so each id has its own flag.
        PreferenceStore.getInstance().putBoolean(context, strings[0] + storedId, developerMode);
    }

    /** This device's stored id; a new one is made and stored on the first run. */
    private static String loadDeviceId(Context context) {
        String deviceId = AppEnvironment.getStoredDeviceId(context);
        // The first run makes an id and stores it under stringTable[16].
        if (deviceId == null) {
            deviceId = StringUtils.newId();
            PreferenceStore.getInstance().putString(context, AppEnvironment.stringTable[16], deviceId);
        }
        return deviceId;
    }

    /** The service process told this process to stop: the SDK is switched off and shut down. */
    static void disable() {
        // Before setup there is no switch to turn off, but the shutdown still runs.
        if (sdkSwitch != null) {
            sdkSwitch.disable();
        }
        SafeRunner.run(TAG, new ShutdownTask());
    }

    /** This Android version cannot run a part of the SDK; the SDK goes on without it. */
    static void notifyUnsupported(String reason) {
        ApptimizeLog.warningForced(TAG, reason);
    }

    /** The server enabled the SDK on this device: it is set up again with the arguments it was given. */
    static void onEnabledByServer() {
        SafeRunner.run(TAG, new ReSetupTask(true));
    }

    private static ApptimizeOptions options() {
        // Null before setup; the suppliers are built with that null.
        return readyInternal == null ? null : readyInternal.getOptions();
    }

    // -----------------------------------------------------------------------------------------
    // The app's calls; each goes to the ready engine (readyInternal)
    // -----------------------------------------------------------------------------------------

    /** Declares a dynamic variable with its default value; returns the variable to read it with. */
    public static <T> ApptimizeVar<T> declareVariable(String name, Class<T> type, T defaultValue) {
        final ApptimizeVar<T> variable = new ApptimizeVar<T>(name, type, defaultValue, null, null);
        // The undeclared variable is passed as the fallback value as well as to the fetch.
        return SafeRunner.run(TAG, variable, new ApptimizeVarFetch(variable), false);
    }

    /** The variable's value in the variant the user is enrolled in, else its default. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(ApptimizeVar<T> variable) {
        // The default is passed twice: as SafeRunner's fallback value and to the supplier.
        return (T) SafeRunner.run(TAG, VarInspector.getDefaultValue(variable), new ObjectVariableSupplier(VarInspector.getDefaultValue(variable), variable, options()), false);
    }

    /** The named Integer variable's value, else the default. */
    public static int getIntValue(String name, int defaultValue) {
        return SafeRunner.run(TAG, defaultValue, new IntVariableSupplier(defaultValue, name, options()), false);
    }

    /** The named String variable's value, else the default. */
    public static String getStringValue(String name, String defaultValue) {
        return SafeRunner.run(TAG, defaultValue, new StringVariableFetch(defaultValue, name, options()), false);
    }

    /** The named Double variable's value, else the default. */
    public static double getDoubleValue(String name, double defaultValue) {
        return SafeRunner.run(TAG, defaultValue, new DoubleValue(defaultValue, name, options()), false);
    }

    /** Runs the code-block test's method for the user's variant (else baseline()); a RuntimeException it throws is passed on. */
    public static void runTest(String testName, ApptimizeTest test) {
        // The supplier hands the test's RuntimeException back instead of throwing it; it is thrown
        // here so the app sees it.
        final RuntimeException failure = SafeRunner.run(TAG, null, new ExceptionSupplier(test, testName, options()), false);
        if (failure != null) {
            throw failure;
        }
    }

    /** Whether the named feature flag is on for this user. */
    public static boolean isFeatureFlagOn(String name) {
        // Off (false) is the fallback value.
        return SafeRunner.run(TAG, false, new BooleanVariableFetch(name, options()), false);
    }

    /** Tracks an event. */
    public static void track(String eventName) {
        // Before setup the event is dropped, not queued. The same applies to the other track
        // calls.
        if (readyInternal != null) readyInternal.trackEvent(eventName);
    }

    /** Tracks an event with a value. */
    public static void track(String eventName, double value) {
        if (readyInternal != null) readyInternal.recordValue(eventName, value);
    }

    /** Tracks an event with its attributes. */
    public static void track(String eventName, Map<String, Object> attributes) {
        if (readyInternal != null) readyInternal.sendEvent(eventName, EventType.CUSTOM, attributes);
    }

    /** Sets a user attribute for targeting. */
    public static void setUserAttribute(String name, Object value) {
        if (readyInternal != null) readyInternal.applyOverride(AttributeNamespace.USER_ATTRIBUTES, name, value);
    }

    /** The user attributes set so far. */
    public static Map<String, Object> getUserAttributes() {
        // Null, not an empty map, before setup.
        return readyInternal == null ? null : readyInternal.getAttributes(AttributeNamespace.USER_ATTRIBUTES);
    }

    /** Sets the customer user id (null to clear it). */
    public static void setCustomerUserId(String userId) {
        SafeRunner.run(TAG, new IdTask(userId));
    }

    /** The customer user id the SDK holds. */
    public static String getCustomerUserId() {
        return SafeRunner.run(TAG, null, new CustomerUserIdSource(), false);
    }

    /** This device's id, which stands for the user when there is no customer user id. */
    public static String getDeviceId() {
        return SafeRunner.run(TAG, null, new DeviceIdSource(), false);
    }

    /** The app's version name. */
    public static String getAppVersion() {
        return SafeRunner.run(TAG, null, new AppVersionSource(), false);
    }

    /**
     * Each call adds another listener instead of replacing the last one. Before setup the listener
     * is dropped.
     */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        if (readyInternal != null) readyInternal.addExperimentRunListener(listener);
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        if (readyInternal != null) readyInternal.addTestRunListener(listener);
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        if (readyInternal != null) readyInternal.addEnrollmentListener(listener);
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (readyInternal != null) readyInternal.addExperimentsProcessedListener(listener);
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (readyInternal != null) readyInternal.removeExperimentsProcessedListener(listener);
    }

    /** The infos of the tests the user is enrolled in, by test name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        // Null is the fallback value.
        return SafeRunner.run(TAG, null, new TestInfoSupplier(options()), false);
    }

    /** The details of each test the user took part in, by test id. */
    public static Map<Long, Map<String, Object>> getTestHistory() {
        return SafeRunner.run(TAG, null, new TestHistorySupplier(options()), false);
    }

    /** Switches the SDK's network use off (true) or on again (false). */
    public static void setOffline(boolean offline) {
        SafeRunner.run(TAG, new SetOfflineRequest(offline));
    }

    /** Writes out what the SDK holds and stops it. */
    public static void shutdown() {
        SafeRunner.run(TAG, new ShutdownTask());
    }

    /** Called when the app runs an experiment. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Called each time the SDK has processed its experiments. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Called when the app runs a test, with its test info. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean enrolledInVariant);
    }

    /** Called when the user is enrolled in or unenrolled from a test. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Why the user left a test. */
    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER,
        CUSTOMER_USER_ID_CHANGED
    }
}
