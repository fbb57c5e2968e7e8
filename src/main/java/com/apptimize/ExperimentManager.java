/*
 * Keeps this client's experiment state and routes everything that changes it. Config application
 * is handed to a ConfigSyncManager built in the constructor, which reports back through
 * updateState, commitState and diffConfigs. Metric values and events go through synchronized
 * methods to metricsRecorder and eventLog, then ask registry for an upload. uploadExperimentData
 * gathers a consistent snapshot under the lock and sends it outside the lock. Listener references
 * are read under the lock, and callbacks then run on the main thread or a thread pool. Most public
 * entry points return early once shutdown has been set.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExperimentManager {
    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Filled once by the static initializer. Its entries are read by index throughout the class as
     * log text, map keys and reflective names.
     */
    private static final String[] STRINGS;

    static {
        // string table; every entry is XOR-decoded with a five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to match the 72 encoded entries (six rows of twelve). An encoded array longer than
        // this would throw ArrayIndexOutOfBoundsException inside the loop.
        String[] decoded = new String[72];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * Returns the string with each character XORed against one of five keys, picked by the
     * character's position modulo 5, so the keys repeat every five characters. For example,
     * position 7 gives 7 % 5 = 2 and uses the third key. The same position-based XOR applied twice
     * gives back the input.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes equal decoded entries share one instance.
        return new String(chars).intern();
    }

    /**
     * Passed to the TaskInterceptor and the sync manager. getSnapshot also reads its current state
     * into every ClientState.
     */
    private ConfigState configState;

    private final StateStore dataStore;
    final EventLog eventLog;
    private final PayloadStore attributeStore;
    private final MetricsRecorder metricsRecorder;
    private final PrefixedAttributes userSettings;
    private final AttributeResolver featureFlags;
    private final DataProvider dataProvider;
    private final EnrollmentStore enrollmentStore;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * Copy-on-write lists let the notify methods iterate without the lock while other threads add
     * entries.
     */
    final List<ExperimentChangeListener> experimentListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    final UploadScheduler registry;
    private final ConfigSyncManager syncManager;

    final boolean sendEnabled;
    private final boolean hooksEnabled;

    private final String environmentName;
    private String customerUserId;

    /**
     * Ids of experiments whose participation has already been reported since the last commitState.
     * enrollByKey and enrollTestById use the boolean from add() to report each id only once, and
     * commitState clears the set so the next state reports again.
     */
    private final Set<Long> processingIds = new HashSet<>();

    /**
     * Forced variant ids. They are restored from the stored record in the constructor, changed
     * only under the lock, passed to the sync manager on every refresh and apply, and persisted by
     * saveForcedTests.
     */
    private final Set<Long> forcedIds;
    private ConfigContext configContext;
    private final Context context;

    /**
     * Changed only on the dispatcher's thread. updatePendingCount reposts calls from any other
     * thread, so no lock is needed here.
     */
    private int pendingCount = 0;
    /**
     * Volatile because several unsynchronized methods read it before taking the lock.
     */
    volatile boolean shutdown = false;
    /**
     * Resolved by loadReflectiveHooks. invokeTestHooks runs only when both methods were found.
     */
    private Method changeHook = null;
    private Method testListHook = null;
    private final TaskExecutor backgroundExecutor;
    private final AttributeSource attributeSource;
    private final Clock clock;

    private ReflectiveHandler reflectiveHandler;

    /** The tag path of the screen now showing (visual editing), or null. */
    private List<VariantAttributes> shownScreen;

    public ExperimentManager(StateStore dataStore, EventLog eventLog, PayloadStore attributeStore, MetricsRecorder metricsRecorder,
                              PrefixedAttributes settings, AttributeResolver flagStore, DataProvider dataProvider, EnrollmentStore enrollmentStore,
                              Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener,
                              Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                              List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                              AttributeSource attributeSource, String appKey, String environmentName, String customerUserId,
                              Map<String, Object> userAttributes,
                              Map<String, Object> deviceAttributes,
                              DatabaseProvider snapshotDatabase, DatabaseProvider cacheDatabase,
                              DispatchListener dispatchListener,
                              UploadScheduler registry, Context context,
                              ConfigContext configContext, ConfigState configState,
                              boolean sendEnabled, boolean hooksEnabled) {
        // The clock is taken from configContext first; saveNow later stamps stored records with
        // it.
        clock = configContext.getClock();
        this.dataStore = dataStore;
        this.eventLog = eventLog;
        this.attributeStore = attributeStore;
        this.metricsRecorder = metricsRecorder;
        this.userSettings = settings;
        this.featureFlags = flagStore;
        this.dataProvider = dataProvider;
        this.enrollmentStore = enrollmentStore;
        this.attributeSource = attributeSource;
        this.environmentName = environmentName;
        this.customerUserId = customerUserId;
        
        this.registry = registry;
        this.context = context;
        this.configContext = configContext;

        this.experimentRunListener = experimentRunListener;
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.sendEnabled = sendEnabled;
        this.configState = configState;
        this.hooksEnabled = hooksEnabled;
        this.backgroundExecutor = new TaskExecutor(ExecutorHolder.singleExecutor);

        // Resolves the optional hook methods before anything can trigger notifyRun, which may call
        // invokeTestHooks.
        loadReflectiveHooks();

        // register the pending count adjustment with the reflective handler
        try {
            // Builds the handler that carries pending-count adjustments to the dispatcher thread.
            // It registers a declared method of this class that takes an Integer.
            reflectiveHandler = new ReflectiveHandlerBuilder(this)
                    .register(STRINGS[55],
                            ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(configContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            // When the reflective lookup fails, the error is logged and a handler with no
            // registration is built, so construction still completes.
            ApptimizeLog.errorForced(TAG, STRINGS[54], e);
            reflectiveHandler = new ReflectiveHandlerBuilder(this).build(configContext.getDispatcher());
        }
        
        // The data provider gets a ManagerStateSource wrapping this instance before the sync
        // manager exists.
        dataProvider.setListener(new ManagerStateSource(this));

        // create sender
        List dispatchers = new ArrayList<>();
        dispatchers.add(new TaskInterceptor(configState));
        dispatchers.add(dataProvider.getUploadTarget());

        dispatchers.add(dispatchListener);

        syncManager = new ConfigSyncManager(dataStore, snapshotDatabase, cacheDatabase, dispatchers, this, configState, flagStore, environmentName, customerUserId, appKey, configContext, dataProvider.getSyncSource());
        registry.attach(this);

        syncManager.addListener(new SyncStateListener(this));

        // Forced ids are copied into a new HashSet, so add, remove and clear here never change the
        // set held by the stored record. With no stored record the set starts empty.
        StateRecord configCopy = dataStore.getRecord();
        if (configCopy != null) {
            forcedIds = new HashSet<>(configCopy.getForcedIds());
            ApptimizeLog.infoForced(TAG, STRINGS[53] + forcedIds.toString());

        } else {
            forcedIds = new HashSet<>();
        }

        // Runs last because the refresh passes forcedIds and syncManager. Called any earlier,
        // forcedIds would still be null.
        refreshExperiments(userAttributes, deviceAttributes);
    }

    /**
     * Sends an unenrollment notice with CUSTOMER_USER_ID_CHANGED for each variant of the old
     * config. A null config sends nothing.
     */
    private void unenrollAll(ExperimentSnapshot oldConfig) {
        if(oldConfig == null) {
            return;
        }
        for (Variant variant : oldConfig.filterRecords(oldConfig.getExperimentIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Hands the comparison to ExperimentSnapshot.reconcile, which reports differences to a
     * ConfigDiffHandler. setCustomerUserId passes null as the old config.
     */
    void diffConfigs(ExperimentSnapshot oldConfig, ExperimentSnapshot newConfig) {
        ExperimentSnapshot.reconcile(oldConfig, newConfig, new ConfigDiffHandler(this));
    }

    synchronized void refreshExperiments(final Map<String, Object> userAttributes, final Map<String, Object> deviceAttributes) {
        refreshExperimentsWithCallback(userAttributes, deviceAttributes, new NoopTask(this));
    }

    /**
     * merge returns whether a namespace changed. If either user or device attributes changed, the
     * callback is told to update the timestamp. The metrics snapshot is taken before applyConfig,
     * so the callback sees the version the config was evaluated against.
     */
    private synchronized void refreshExperimentsWithCallback(final Map<String, Object> userAttributes, final Map<String, Object> deviceAttributes, final Describable callback) {
        final boolean userUpdated = userSettings.merge(AttributeNamespace.USER_ATTRIBUTES, userAttributes);
        final boolean deviceUpdated = userSettings.merge(AttributeNamespace.DEVICE_ATTRIBUTES, deviceAttributes);
        final boolean updateTimestamp = userUpdated || deviceUpdated;

        final ExperimentState snapshot = metricsRecorder.snapshot();

        syncManager.applyConfig(snapshot, forcedIds, getSnapshot(), new RefreshResultCallback(this, updateTimestamp, snapshot, callback));
    }

    /**
     * Called back after a config is applied. It persists enrollment for the current config and,
     * when upload is set, logs an enrollment record for each enrolled experiment. A sync is then
     * requested only when metrics are newer than the last upload or events are waiting. For
     * example, snapshot version 5 against last uploaded 4 requests a sync; 4 against 4 with no
     * pending events does not.
     */
    synchronized void updateState(final boolean upload, final ExperimentState snapshot) {
        ApptimizeLog.debug(TAG, STRINGS[11]);
        // step 0: update experiments for persistence.
        ExperimentSnapshot previousState = getCurrentConfig();

        if (previousState != null) {
            enrollmentStore.update(previousState);
        }

        if (upload) {
            // organize experiment records
            LinkedList<ExperimentRecord> experiments = new LinkedList<>();
            // buildRecord gives -1 cycle and variant index for ids that no longer resolve to a
            // variant, so every enrolled id still gets a record.
            for (Long experimentId : getEnrolledIds()) {
                experiments.add(buildRecord(experimentId));
            }

            eventLog.logEnrollments(getEnrolledIds(), experiments);
        }

        // step 2: initiate sync if needed.
        if (snapshot.getVersion() > metricsRecorder.getLastUploadedVersion() || eventLog.hasPendingEvents()) {
            registry.requestSync();
        }
    }
    
    /**
     * Ignored after shutdown. It applies the fetched config with the current metrics snapshot,
     * forced ids and client state, and passes no callback.
     */
    synchronized void applyFetchedTest(ExperimentConfig test, String clientSet, String clientDiff, boolean lapsedExperimentRefresh) {
        if (shutdown) {
            return;
        }
        syncManager.trackInternal(test, clientSet, clientDiff, lapsedExperimentRefresh, metricsRecorder.snapshot(), forcedIds, getSnapshot(), null);
    }
    
    /**
     * Queues the apply on the background executor, so the caller does not wait for the lock or the
     * apply.
     */
    void applyFetchedTestAsync(final ExperimentConfig test, final String clientSet, final String clientDiff, final boolean lapsedExperimentRefresh) {
        backgroundExecutor.execute(new ConfigFetchTask(this, test, clientSet, clientDiff, lapsedExperimentRefresh));
    }
    
    /**
     * Same path as applyFetchedTest, but through trackEvent and with the caller's callback.
     */
    public synchronized void applyTest(final ExperimentConfig config, final String clientSet, final String clientDiff, final Describable callback) {
        if (shutdown) {
            return;
        }
        syncManager.trackEvent(config, clientSet, clientDiff, metricsRecorder.snapshot(), forcedIds, getSnapshot(), callback);
    }

    public synchronized void setExperiments(ExperimentConfig config) {
        if (shutdown) {
            return;
        }
        syncManager.fallbackToCache(config);
    }

    public synchronized void flush() {
        if (shutdown) {
            return;
        }
        syncManager.switchToLive();
    }

    /**
     * Called back when a new state is committed. Clearing processingIds first means every
     * experiment reports participation again under the new state.
     */
    synchronized void commitState(final boolean upload, final ExperimentState snapshot) {
        processingIds.clear();
        // step 1: organize experiment records
        LinkedList<ExperimentRecord> experiments = new LinkedList<>();
        for (Long experimentId : getEnrolledIds()) {
            experiments.add(buildRecord(experimentId));
        }

        // step 1b: queue any events
        if (upload) {
            // Upload mode logs the state with index -1. Otherwise the active config's type is
            // used, the same value getSnapshot uses as stateIndex.
            eventLog.logState(-1, getEnrolledIds(), experiments);
        } else {
            int index = getCurrentState().getConfig().getType();
            eventLog.logState(index, getEnrolledIds(), experiments);
        }

        // step 3: set experiments with state and save state.
        enrollmentStore.update(getCurrentConfig());

        metricsRecorder.commit(snapshot.getExperimentsById(), snapshot.getVersion());

        Map<String, Object> attributes;
        try {
            // An attribute source that throws does not stop the commit; an empty map is merged in
            // its place.
            attributes = attributeSource.getAttributes();
        } catch (RuntimeException e) {
            ApptimizeLog.error(TAG, STRINGS[33], e);
            attributes = new HashMap<>();
        }

        // step 4: log enrollments again if the attributes changed
        if (userSettings.merge(AttributeNamespace.SOURCE_ATTRIBUTES, attributes)) {
            eventLog.logEnrollments(getEnrolledIds(), experiments);
        }

        // step 5: notify listeners
        registry.scheduleUpload();
        postRefresh();
        notifyProcessed();
    }

    /**
     * Hands listener dispatch to the shared thread pool, so the caller, which may hold this lock,
     * never runs listener code.
     */
    final synchronized void postRefresh() {
        ExecutorHolder.threadPool.submit(new ListenerDispatchTask(this));
    }

    /**
     * The copy is taken under the lock and handed to the main-thread task. Later add or remove
     * calls don't change the list that task receives.
     */
    final void notifyProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners = null;
        // copy the listeners under the lock
        synchronized (this) {
            listeners = new LinkedList<>(processedListeners);
        }
        AppEnvironment.runOnMainThread(new ExperimentsProcessedNotifyTask(this, listeners));
    }

    /**
     * The listener is read under the lock, but the test info is built on the calling thread. Only
     * the callback runs on the main thread. Nothing is built when no listener is set.
     */
    void notifyUnenrolled(final Variant variant, final Apptimize.UnenrollmentReason reason) {
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListenerTemp;
        synchronized (this) {
            enrollmentListenerTemp = enrollmentListener;
        }
        if (enrollmentListenerTemp != null) {
            final ApptimizeTestInfo info = toTestInfo(variant);
            AppEnvironment.runOnMainThread(new UnenrolledNotifier(this, enrollmentListenerTemp, info, reason));
        }
    }

    void notifyEnrolled(final Variant variant) {
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListenerTemp;
        synchronized (this) {
            enrollmentListenerTemp = enrollmentListener;
        }
        if (enrollmentListenerTemp != null) {
            final ApptimizeTestInfo info = toTestInfo(variant);
            AppEnvironment.runOnMainThread(new EnrolledNotifier(this, enrollmentListenerTemp, info));
        }
    }

    /**
     * stateIndex stays 0 when there is no active state; otherwise it is the active config's type.
     * All attribute maps are read under this lock, so the ClientState reflects one moment.
     */
    final synchronized ClientState getSnapshot() {
        int stateIndex = 0;
        if (getCurrentState() != null) {
            stateIndex = getCurrentState().getConfig().getType();
        }
        return new ClientState(attributeSource, getUserAttributes(), getDeviceAttributes(), getFeatureFlags(),
                getAttributeSets(), getExperimentGroups(), configState.getState(),
                stateIndex);
    }

    /**
     * The set changes under the lock, then the config is re-evaluated with no new attributes, and
     * the set is persisted. These three steps are separate lock holds, not one atomic operation.
     */
    public void addForcedTest(Long id) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.add(id);
        }
        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public void removeForcedTest(Long id) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.remove(id);
        }

        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public void clearForcedTests() {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            forcedIds.clear();
        }

        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public synchronized void addListener(ExperimentChangeListener listener) {
        this.experimentListeners.add(listener);
    }

    public synchronized void addObserver(EventObserver observer) {
        eventObservers.add(observer);
    }

    /**
     * With no stored record the forced ids are not persisted; only an error is logged. Otherwise a
     * record carrying the current set replaces the stored one.
     */
    public synchronized void saveForcedTests() {
        if (shutdown) {
            return;
        }

        StateRecord appData = dataStore.getRecord();
        if (appData == null) {
            ApptimizeLog.error(TAG, STRINGS[49]);
            return;
        }
        appData = appData.withForcedIds(forcedIds);

        dataStore.save(appData);
    }
    
    /**
     * Re-saves the stored record with the clock's current time as its save time. It does nothing
     * without a stored record.
     */
    public synchronized void saveNow() {
        if (shutdown) {
            return;
        }
        StateRecord appData = dataStore.getRecord();
        if (appData == null) {
            ApptimizeLog.error(TAG, STRINGS[31]);
            return;
        }
        appData = appData.withSaveTime(clock.now());

        dataStore.save(appData);
    }

    /**
     * Returns null when nothing has been stored yet.
     */
    public synchronized Long getStoredVersion() {
        StateRecord appData = dataStore.getRecord();
        if (appData != null) {
            return appData.getVersion();
        }
        return null;
    }

    // posts the adjustment to the handler unless already on its thread
    void updatePendingCount(Integer adjustment) {
        ApptimizeLog.debugLocal(TAG, STRINGS[22] + adjustment);
        if (!configContext.getDispatcher().isCurrentThread()) {
            reflectiveHandler.post(STRINGS[23], adjustment);
            return;
        }
        pendingCount += adjustment;
        ApptimizeLog.debugLocal(TAG, STRINGS[24] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                syncManager.handleRetry();
            }
        }
    }

    public void registerHook(HookRegistrar receiver) {
        receiver.register(new HookReceiver(this));
    }

    public void recordEvents(List<EventRecord> events) {
        if (shutdown) {
            return;
        }
        eventLog.addEvents(events);
    }

    public void discardEvents(List<EventRecord> events) {
        if (shutdown) {
            return;
        }
        eventLog.removeEvents(events);
    }

    /**
     * Override values in getExperiments() win over getVariants(). The participating experiment id
     * is looked up first, so the test is reported as accessed even when an override is returned.
     * Returns null after shutdown or with no current config.
     */
    public VariableSetting getVariable(String variableName) {
        if (shutdown) {
            return null;
        }
        Long participatingExperiment = null;
        try {
            synchronized (this) {
                ExperimentSnapshot config = getCurrentConfig();
                if (config != null) {
                    participatingExperiment = config.getIdsByName().get(variableName);
                    // overridden values take precedence.
                    VariableSetting ruledVariable = config.getExperiments().get(variableName);
                    if (ruledVariable != null) {
                        return ruledVariable;
                    }
                    VariableSetting value = config.getVariants().get(variableName);
                    if (value != null) {
                        if (value.isDefault()) {
                            ApptimizeLog.debugForced(TAG, STRINGS[44] +
                                    JSONObject.quote(variableName) +
                                    STRINGS[41]);
                        } else {
                            ApptimizeLog.debugForced(TAG, STRINGS[42] +
                                    JSONObject.quote(variableName) +
                                    STRINGS[43]);
                        }
                    }
                    return value;
                }
                return null;
            }
        } finally {
            // The finally block runs after the synchronized block has exited, so observers are
            // notified without the lock held.
            if (participatingExperiment != null) {
                notifyTestAccessed(participatingExperiment);
            }
        }

    }

    private void notifyTestAccessed(long testId) {
        for (EventObserver eventObserver : eventObservers) {
            eventObserver.onTestAccessed(testId);
        }
    }

    private void notifyEvent(String eventName, EventType type, Map<String, Object> args) {
        for (EventObserver eventObserver : eventObservers) {
            eventObserver.onEvent(eventName, type, args);
        }
    }

    /**
     * Listeners and the variant are captured under the lock, and callbacks are posted to the main
     * thread afterwards. The variant is null, and nothing is notified, when the config is not an
     * ExperimentConfig or the id is not found. Hooks run only for an enrolment in a variation.
     */
    private void notifyRun(Long testId, boolean enrolledInVariation) {
        final Apptimize.OnExperimentRunListener experimentRunListenerTemp;
        final Apptimize.OnTestRunListener runListenerTemp;
        final Variant variant;
        synchronized (this) {
            ExperimentSnapshot config = getCurrentConfig();
            if (config == null) {
                return;
            }
            experimentRunListenerTemp = experimentRunListener;
            runListenerTemp = testRunListener;
            VersionedConfig experimentSet = config.getContext().getConfig();
            if (experimentSet instanceof ExperimentConfig) {
                variant = ((ExperimentConfig) experimentSet).findAt(testId);
                if (enrolledInVariation) {
                    invokeTestHooks(variant);
                }
            } else {
                variant = null;
            }
        }

        if (variant == null) {
            return;
        }

        MethodTracer.logMessage(STRINGS[39] + enrolledInVariation +
                STRINGS[37] + (experimentRunListenerTemp != null ? STRINGS[38] : STRINGS[40]) +
                " " + variant.getExperimentId() + "" + variant.getExperimentName() + "" + variant.getVariantName());

        if(experimentRunListenerTemp != null) {
            AppEnvironment.runOnMainThread(new ExperimentRunNotifyTask(this, experimentRunListenerTemp, variant, enrolledInVariation));
        }

        if(runListenerTemp != null){
            final ApptimizeTestInfo info = toTestInfo(variant);
            AppEnvironment.runOnMainThread(new TestRunNotifier(this, runListenerTemp, info, enrolledInVariation));
        }
    }

    /**
     * Acts only when the variable maps to an experiment and the current config has an override for
     * it. notifyRun fires on every call. Participation, the participation event, the assignment
     * and the upload request happen once per experiment until commitState clears processingIds.
     */
    public synchronized void enrollByKey(String variableName) {
        if (shutdown) {
            return;
        }
        ExperimentSnapshot config = getCurrentConfig();
        if (config == null) {
            return;
        }
        Long experimentId = config.getIdsByName().get(variableName);
        if (experimentId == null) {
            // Cannot find the active experiment for the variable
            return;
        }
        Variant variant = getExperiment(experimentId);
        if (variant == null) {
            // Cannot find the variant for the id
            return;
        }
        if (config.getExperiments().containsKey(variableName)) {
            // The store's boolean answer becomes the enrolledInVariation flag passed to the run
            // listeners.
            boolean inVariation =
                    enrollmentStore.enroll(experimentId, variant.getVariantIndex());
            notifyRun(experimentId, inVariation);
            // if we've already enrolled, don't notify repeatedly.
            if (!processingIds.add(experimentId)) {
                return;
            }

            if (MethodTracer.current != null) {
                MethodTracer.logMessage(STRINGS[32] +
                        experimentId + "" +
                        variant.getExperimentName() + "" +
                        variant.getVariantName());
            }

            metricsRecorder.recordParticipation(experimentId);

            eventLog.logParticipation(buildRecord(experimentId));

            recordAssignment(experimentId);
            registry.scheduleUpload();
        }
    }

    /**
     * Prefers the sync manager's active snapshot and falls back to the current config's context.
     * Returns null when neither exists or when the config is not an ExperimentConfig.
     */
    private Variant getExperiment(long experimentId) {
        StateRecord currentState = syncManager.getActiveSnapshot();
        VersionedConfig experimentSet;

        if (currentState == null) {
            currentState = getCurrentConfig().getContext();
            if (currentState == null) {
                return null;
            }
        }

        experimentSet = currentState.getConfig();
        if (!(experimentSet instanceof ExperimentConfig)) {
            return null;
        }

        return ((ExperimentConfig) experimentSet).findAt(experimentId);
    }

    /**
     * An id that doesn't resolve gives a record with cycle -1 and variant index -1, not null.
     */
    private ExperimentRecord buildRecord(long id) {
        Variant variant = getExperiment(id);
        if (variant == null) {
            return new ExperimentRecord(id, -1L, -1L);
        }
        return new ExperimentRecord(variant.getExperimentId(), variant.getCycle(), variant.getVariantIndex());
    }

    /**
     * Stores the variant index under two assignment keys. One combines the test id with the cycle,
     * the other the variant id with the cycle. It skips unresolved variants and index -1, and
     * writes both keys again unless both are already present.
     */
    private void recordAssignment(long testId) {
        Variant currentExperiment = getExperiment(testId);
        if (currentExperiment == null) {
            return;
        }
        if (currentExperiment.getVariantIndex() == -1) {
            return;
        }
        String mappingKey = "" + testId + "" + currentExperiment.getCycle();
        String mappingKey2 = "" + currentExperiment.getId() + "" + currentExperiment.getCycle();
        if (userSettings.getValue(AttributeNamespace.ASSIGNMENTS, mappingKey) != null &&
                userSettings.getValue(AttributeNamespace.ASSIGNMENTS, mappingKey2) != null) {
            ApptimizeLog.verboseForced(TAG, STRINGS[45]);
            return;
        }
        ApptimizeLog.verboseForced(TAG, STRINGS[48] + mappingKey + STRINGS[47] + mappingKey2 + STRINGS[46] + String.valueOf(currentExperiment.getVariantIndex()));
        // ASSIGNMENTS writes never trigger a refresh in updateSettingsFor, so recording an
        // assignment cannot start another evaluation.
        setSetting(AttributeNamespace.ASSIGNMENTS, mappingKey, new Integer(currentExperiment.getVariantIndex()));
        setSetting(AttributeNamespace.ASSIGNMENTS, mappingKey2, new Integer(currentExperiment.getVariantIndex()));
    }

    /**
     * A repeat call within one state only re-notifies run listeners, and only with
     * enrolledInVariation false, when the test is enrolled. A first call records participation
     * and, for enrolled tests, logs it, enrolls, notifies and stores the assignment. An upload is
     * requested either way. Observers hear about the access in the finally block, outside the
     * lock.
     */
    public void enrollTestById(long testId) {
        if (shutdown) {
            Analytics.logMessage(STRINGS[19] + testId);
            return;
        }
        Analytics.logMessage(STRINGS[21] + testId);

        synchronized (this) {
            if (!processingIds.add(testId)) {
                Analytics.logValue(STRINGS[17], testId);
                if (getEnrolledIds().contains(testId)) {
                    Analytics.logValue(STRINGS[20], testId);
                    notifyRun(testId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                metricsRecorder.recordParticipation(testId);
                if (getEnrolledIds().contains(testId)) {
                    Analytics.logValue(STRINGS[18], testId);
                    eventLog.logParticipation(buildRecord(testId));
                    Variant experiment = getExperiment(testId);
                    boolean experimentResult = false;
                    if(experiment != null) {
                        experimentResult = enrollmentStore.enroll(testId, experiment.getVariantIndex());
                    }
                    notifyRun(testId, experimentResult);
                    recordAssignment(testId);
                }
                registry.scheduleUpload();
            }
        } finally {
            notifyTestAccessed(testId);
        }
    }

    /**
     * Records the value, logs it as a CUSTOM event with the value in its arguments, tells
     * observers and asks for an upload, all under one lock hold.
     */
    public void recordValue(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordValue(name, value);
            Map<String, Object> args = new HashMap<>();
            args.put(STRINGS[52], value);
            eventLog.logEvent(name, EventType.CUSTOM, args);
            notifyEvent(name, EventType.CUSTOM, args);
            registry.scheduleUpload();
        }
    }

    /**
     * Counts the event as a value of 1.0, with an empty argument map.
     */
    public void trackEvent(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordValue(name, 1.0);
            Map<String, Object> args = new HashMap<>();
            eventLog.logEvent(name, EventType.CUSTOM, args);
            notifyEvent(name, EventType.CUSTOM, args);
            registry.scheduleUpload();
        }
    }

    /**
     * The null check runs after the tracer log, so a null name is still traced before the
     * NullPointerException. Observers are notified before the lock is taken. LIFECYCLE and
     * INTERNAL events are logged but never counted as metrics. Other types count 1.0 under a key
     * made of the type's prefix and buildMetricKey.
     */
    public void sendEvent(String name, EventType methodType, Map<String, Object> args) {
        if (shutdown) {
            return;
        }

        if (MethodTracer.current != null) {
            MethodTracer.logMessage(STRINGS[12] + methodType + STRINGS[15] + (name == null ? STRINGS[14] : name) + "");
        }

        if(name == null) {
            throw new NullPointerException(STRINGS[13]);
        }
        notifyEvent(name, methodType, args);

        synchronized(this) {
            if(methodType != EventType.LIFECYCLE && methodType != EventType.INTERNAL) {
                metricsRecorder.recordValue(methodType.getV3Prefix() + ExperimentManager.buildMetricKey(name, methodType, args), 1.0);
            }
            eventLog.logEvent(name, methodType, args);
            registry.scheduleUpload();
        }
    }

    /**
     * Only NETWORK_REQUEST and NETWORK_RESPONSE build a composite key from args, so args must be
     * non-null for those types; other types return the name unchanged. Each part is appended only
     * when its argument key is present. A separator goes in front of a part only when the key is
     * already non-empty. An argument that is present but null is appended as the text "null" by
     * string concatenation.
     */
    private static String buildMetricKey(String name, EventType type, Map<String, Object> args) {
        String desiredKey = "";
        if (type == EventType.NETWORK_REQUEST || type == EventType.NETWORK_RESPONSE) {

            if (args.containsKey(STRINGS[64])) {
                desiredKey += args.get(STRINGS[71]);
            }

            if (STRINGS[59].equals(args.get(STRINGS[61]))) {
                if (args.containsKey(STRINGS[65])) {
                    if (desiredKey.length() > 0) {
                        desiredKey += STRINGS[62];
                    }
                    desiredKey += args.get(STRINGS[66]);
                }
            } else if (STRINGS[60].equals(args.get(STRINGS[63]))) {
                if (args.containsKey(STRINGS[70])) {
                    if (desiredKey.length() > 0) {
                        desiredKey += STRINGS[67];
                    }
                    desiredKey += args.get(STRINGS[58]);
                }
            }

            if (args.containsKey(STRINGS[57])) {
                if (desiredKey.length() > 0) {
                    desiredKey += STRINGS[69] + args.get(STRINGS[56]) + "";
                } else {
                    desiredKey += args.get(STRINGS[68]);
                }
            }
            return desiredKey;
        } else {
            return name;
        }
    }

    /**
     * Logs the custom event and asks for an upload. It records no metric and tells no observer.
     */
    public void sendCustomEvent(String eventType, Map<String, Object> args) {
        if (shutdown) {
            return;
        }
        synchronized(this) {
            eventLog.logCustomEvent(eventType, args);
            registry.scheduleUpload();
        }
    }

    /**
     * Unlike trackEvent, observers are told before the lock is taken.
     */
    public void trackCount(String name) {
        if (shutdown) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        notifyEvent(name, EventType.CUSTOM, args);
        synchronized (this) {
            metricsRecorder.recordValue(name, 1.0);
            eventLog.logEvent(name, EventType.CUSTOM, args);
            registry.scheduleUpload();
        }
    }

    /**
     * Same steps as recordValue, but the metric is added through recordCumulative.
     */
    public void recordCumulative(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordCumulative(name, value);
            Map<String, Object> args = new HashMap<>();
            args.put(STRINGS[16], value);
            eventLog.logEvent(name, EventType.CUSTOM, args);
            notifyEvent(name, EventType.CUSTOM, args);
            registry.scheduleUpload();
        }
    }

    /**
     * Everything needed is read in one lock hold, so the state, metrics, settings and events
     * agree. Nothing is uploaded without an active snapshot or when its config has no actions.
     */
    public void uploadExperimentData() {
        if (shutdown) {
            return;
        }
        StateRecord state;
        ExperimentState snapshot;
        Map<String, Object> settings;
        Map<String, Object> userAttributes;
        long lastExecutionUploaded;
        List<EventRecord> events;
        List<ConfigGroup> records;
        // grab data to upload
        synchronized(this) {
            state = syncManager.getActiveSnapshot();
            if (state == null) {
                ApptimizeLog.info(TAG, STRINGS[35]);
                return;
            }

            snapshot = metricsRecorder.snapshot();
            settings = userSettings.getCachedView();
            userAttributes = userSettings.getUnqualifiedMap(AttributeNamespace.USER_ATTRIBUTES);
            lastExecutionUploaded = metricsRecorder.getLastUploadedVersion();
            events = eventLog.getPendingEvents();
            records = state.getConfig().getActions();
            if (records == null || records.size() == 0) {
                ApptimizeLog.info(TAG, STRINGS[36]);
                return;
            }
        }
        // send it
        HttpURLConnection connection = registry.upload(records, state, snapshot, settings, userAttributes, lastExecutionUploaded, events, getCurrentConfig());
        if (connection != null) {
            metricsRecorder.markUploaded(snapshot);
            eventLog.onUploaded(events, connection);
        }
    }

    /**
     * The flag is set first, under the lock, so calls that check it afterwards return early while
     * the event log, recorder and registry shut down. Nothing here clears the flag again.
     */
    public synchronized void shutdown() {
        shutdown = true;
        eventLog.shutdown();
        metricsRecorder.shutdown();
        registry.shutdown();
    }

    /**
     * Returns a fresh empty list after shutdown or when no config is loaded.
     */
    public synchronized List<Variant> getEnrolledTests() {
        if (shutdown) {
            return new ArrayList<>();
        }
        ExperimentSnapshot config = syncManager.getConfig();
        if (config == null) {
            return new ArrayList<>();
        }
        return config.filterRecords(config.getExperimentIds());
    }

    public synchronized StateRecord getCurrentState() {
        return syncManager.getActiveSnapshot();
    }

    public synchronized void updateSettings(Map<String, Object> mappingDictionary) {
        updateSettingsFor(AttributeNamespace.USER_ATTRIBUTES, mappingDictionary);
    }
    
    public synchronized void setSetting(AttributeNamespace type, String label, Object value) {
        updateSettingsFor(type, new SingleSettingMap(this, label, value));
    }

    /**
     * A refresh runs only when the merge changed something and the namespace is not ASSIGNMENTS.
     */
    public synchronized void updateSettingsFor(AttributeNamespace type, Map<String, Object> dictionary) {
        if (shutdown) {
            return;
        }

        boolean updateServer = userSettings.merge(type, dictionary);

        // determine if we need to sync server or not.
        if (updateServer && type != AttributeNamespace.ASSIGNMENTS) {
            refreshWithReason(STRINGS[0]);
        }
    }

    public synchronized void invalidateSetting(AttributeNamespace settingsKey) {
        invalidateSettings(Arrays.asList(settingsKey));
    }

    /**
     * Removes every entry under each given prefix, then asks for a refresh whether or not anything
     * was removed.
     */
    public synchronized void invalidateSettings(List<AttributeNamespace> keys) {
        if (shutdown) {
            return;
        }

        for (AttributeNamespace key : keys) {
            userSettings.removeByPrefix(key);
        }

        refreshWithReason(STRINGS[34]);
    }

    /**
     * Refreshes only when an active snapshot holds an ExperimentConfig. Otherwise the reason is
     * dropped.
     */
    private synchronized void refreshWithReason(final String reason) {
        StateRecord config = syncManager.getActiveSnapshot();
        if (config != null && config.getConfig() instanceof ExperimentConfig) {
            refreshExperimentsWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP,
                    new ReasonRefreshCallback(this, reason));
        }
    }

    /**
     * A missing class is logged as info and a missing method as an error. If only the second
     * method is missing, changeHook stays set, but invokeTestHooks still skips because it needs
     * both.
     */
    private synchronized void loadReflectiveHooks() {
        try {
            Class<?> hookClass = Class.forName(STRINGS[27]);
            changeHook = hookClass.getDeclaredMethod(STRINGS[25], String.class, Map.class);
            testListHook = hookClass.getDeclaredMethod(STRINGS[29], String.class, String[].class);
            ApptimizeLog.infoForced(TAG, STRINGS[26]);
        } catch (ClassNotFoundException e) {
            ApptimizeLog.infoForced(TAG, STRINGS[30]);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[28]);
        }
    }

    /**
     * Both hooks are static methods, invoked with a null receiver and the same key. The first call
     * gets a map with this variant's experiment and variant names. The second gets one string for
     * each test the user has participated in. Exceptions thrown inside a hook arrive as
     * InvocationTargetException and are logged.
     */
    public synchronized void invokeTestHooks(final Variant variant) {
        if (changeHook != null && testListHook != null && hooksEnabled) {
            try {
                String hookKey = STRINGS[6];
                String name = variant.getExperimentName();
                String var = variant.getVariantName();
                Map<String, Object> data = new HashMap();
                data.put(STRINGS[5], variant.getExperimentName());
                data.put(STRINGS[8], variant.getVariantName());
                data.put(STRINGS[7], name + "" + var);
                changeHook.invoke(null, hookKey, data);

                // getTestInfos is synchronized too; the lock is reentrant, so calling it from
                // notifyRun's locked block works.
                Map<String, ApptimizeTestInfo> infos = getTestInfos();
                List<String> tagValues = new ArrayList<>();
                for (String key : infos.keySet()) {
                    ApptimizeTestInfo info = infos.get(key);
                    if(info.userHasParticipated()) {
                        tagValues.add(info.getTestName() + "" + info.getEnrolledVariantName());
                    }
                }
                testListHook.invoke(null, hookKey, tagValues.toArray(new String[tagValues.size()]));
            } catch (IllegalAccessException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[9]);
            } catch (InvocationTargetException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[10]);
            }
        }
    }

    /**
     * Start time and enrollment time become Dates only when present. Usage is the variant index
     * recordAssignment stored under the test-id-and-cycle key, or 0 when nothing is stored.
     */
    private ApptimizeTestInfo toTestInfo(Variant variant) {
        Long testId = variant.getExperimentId();
        Date modifiedDate = null;
        if (variant.getStartTime() != null) {
            modifiedDate = new Date(variant.getStartTime());
        }
        Date enrollmentDate = null;
        Map<Long, Long> enrollments = enrollmentStore.getEnrollmentTimes();
        if (enrollments.containsKey(testId)) {
            enrollmentDate = new Date(enrollments.get(testId));
        }
        String mappingKey = "" + testId + "" + variant.getCycle();
        Integer usage = (Integer) userSettings.getValue(AttributeNamespace.ASSIGNMENTS, mappingKey);
        if (usage == null) {
            usage = 0;
        }

        return new ApptimizeTestInfo(variant.getExperimentName(), variant.getId(),
                variant.getTestType(), variant.getVariantName(), testId,
                modifiedDate, enrollmentDate, enrollmentStore.isParticipating(testId), variant.getCycle(),
                variant.getVariantIndex(), usage,
                getCustomerUserId(), getEnvironmentName());
    }

    /**
     * Results are keyed by experiment name, so two tests with the same name keep only the later
     * one. Enrolled ids with no variant in the config are logged and skipped.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> tests = new HashMap<>();
        StateRecord state = syncManager.getActiveSnapshot();
        if (state == null) {
            return Collections.unmodifiableMap(tests);
        }
        VersionedConfig experimentSet = state.getConfig();
        if (!(experimentSet instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(tests);
        }
        ExperimentConfig config = (ExperimentConfig)experimentSet;
        Set<Long> enrolledIds = getEnrolledIds();
        for (Long testId : enrolledIds) {
            Variant variant = config.findAt(testId);
            if (variant == null) {
                ApptimizeLog.errorForced(TAG, STRINGS[50] + testId + STRINGS[51]);
                continue;
            }

            ApptimizeTestInfo info = toTestInfo(variant);
            tests.put(variant.getExperimentName(), info);
        }
        return Collections.unmodifiableMap(tests);
    }

    /**
     * Covers every variant in the config, not just enrolled ones, keyed by experiment id. When
     * variants share an experiment id, the one later in collectVariants order replaces the
     * earlier.
     */
    public synchronized Map<Long, Map<String, Object>> getTestDetails() {
        Map<Long, Map<String, Object>> details = new HashMap<>();
        StateRecord state = syncManager.getActiveSnapshot();
        if (state == null) {
            return Collections.unmodifiableMap(details);
        }
        VersionedConfig experimentSet = state.getConfig();
        if (!(experimentSet instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(details);
        }
        ExperimentConfig config = (ExperimentConfig) experimentSet;
        for (Variant variant : config.collectVariants()) {
            Map<String, Object> detail = new HashMap<>();
            detail.put(STRINGS[2], variant.getExperimentId());
            detail.put(STRINGS[4], variant.getVariantName());
            detail.put(STRINGS[1], variant.getId());
            detail.put(STRINGS[3], variant.getExperimentName());
            details.put(variant.getExperimentId(), Collections.unmodifiableMap(detail));

        }
        return Collections.unmodifiableMap(details);
    }

    public synchronized void setCustomerUserId(final String userId) {
        // The order matters. Unenrollment notices use the old config before the id changes. The
        // event log and sync manager then get the new id, and the per-user namespaces are cleared,
        // which can trigger a refresh. Finally every experiment in the config is reported as new
        // by diffing against null. An equal id changes nothing.
        if (!JsonMapConverter.areEqual(this.customerUserId, userId)) {
            unenrollAll(syncManager.getConfig());
            customerUserId = userId;
            eventLog.setCustomerUserId(userId);
            syncManager.setUserKey(userId);
            invalidateSettings(Arrays.asList(AttributeNamespace.USER_ATTRIBUTES, AttributeNamespace.USER_DATA, AttributeNamespace.USER_PROPERTIES,
                    AttributeNamespace.USER_GROUPS, AttributeNamespace.USER_FLAGS));
            diffConfigs(null, syncManager.getConfig());
        }
    }

    public String getCustomerUserId() {
        return this.customerUserId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public synchronized void setExperimentRunListener(final Apptimize.OnExperimentRunListener listener) {
        experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(final Apptimize.OnTestRunListener listener) {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledIds() {
        return syncManager.getKeys();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        // The user attributes are wrapped as unmodifiable; getDeviceAttributes returns its map
        // unwrapped.
        return Collections.unmodifiableMap(userSettings.getUnqualifiedMap(AttributeNamespace.USER_ATTRIBUTES));
    }

    public synchronized Map<String, Object> getDeviceAttributes() { return userSettings.getUnqualifiedMap(AttributeNamespace.DEVICE_ATTRIBUTES); }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter type) {
        return userSettings.filter(type);
    }

    public synchronized Map<String, Object> getSettings(AttributeNamespace type) {
        return userSettings.getUnqualifiedMap(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getResolved());
    }

    public synchronized Map<String, Set<String>> getExperimentGroups() {
        return Collections.unmodifiableMap(dataProvider.getGroups());
    }

    public synchronized List<Map<String, Object>> getAttributeSets() {
        return Collections.unmodifiableList(attributeStore.getEntries());
    }

    public static Map<String, Object> getSettingsFrom(PrefixedAttributes settings, AttributeNamespace type) {
        return settings.getUnqualifiedMap(type);
    }

    public synchronized ExperimentSnapshot getCurrentConfig() {
        return syncManager.getConfig();
    }

    public synchronized AttributeSource getAttributeSource() {
        return attributeSource;
    }

    /** ScreenTracker reports the screen now showing, by its tag path. */
    public synchronized void applyProperties(List<VariantAttributes> properties) {
        shownScreen = properties;
    }

    /** ScreenTracker reports a screen, by its tag path, as gone. */
    public synchronized void removeProperties(List<VariantAttributes> properties) {
        // The gone screen clears the record only when it equals the screen recorded last, so a
        // late removal of an older screen leaves a newer one in place. properties must be
        // non-null.
        if (properties.equals(shownScreen)) {
            shownScreen = null;
        }
    }

    public String getDeviceId() {
        return JsonMapConverter.getDeviceId();
    }

    public String getAppVersion() {
        return AppEnvironment.getVersionName(context);
    }
}
