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

public class ExperimentManager2 {
    static final String TAG = ExperimentManager2.class.getSimpleName();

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
        String[] decoded = new String[72];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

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
        return new String(chars).intern();
    }

    private ProjectConfig configState;

    private final AppDataStore dataStore;
    final EventLog eventLog;
    private final AttributeSetStore attributeStore;
    private final MetricsRecorder metricsRecorder;
    private final UserSettings userSettings;
    private final FeatureFlagStore featureFlags;
    private final DataProvider dataProvider;
    private final EnrollmentStore enrollmentStore;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    final List<StateListener> experimentListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    final UploadScheduler registry;
    private final SyncManager syncManager;

    final boolean sendEnabled;
    private final boolean hooksEnabled;

    private final String environmentName;
    private String customerUserId;

    private final Set<Long> processingIds = new HashSet<>();

    private final Set<Long> forcedIds;
    private SdkEnvironment configContext;
    private final Context context;

    private int pendingCount = 0;
    volatile boolean shutdown = false;
    private Method changeHook = null;
    private Method testListHook = null;
    private final TaskExecutor backgroundExecutor;
    private final AttributeSource attributeSource;
    private final Clock clock;

    private ReflectiveHandler reflectiveHandler;

    public ExperimentManager2(AppDataStore dataStore, EventLog eventLog, AttributeSetStore attributeStore, MetricsRecorder metricsRecorder,
                              UserSettings settings, FeatureFlagStore flagStore, DataProvider dataProvider, EnrollmentStore enrollmentStore,
                              Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener,
                              Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                              List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                              AttributeSource attributeSource, String appKey, String environmentName, String customerUserId,
                              Map<String, Object> userAttributes,
                              Map<String, Object> deviceAttributes,
                              Storage db1, Storage db2,
                              DispatchListener dispatchListener,
                              UploadScheduler registry, Context context,
                              SdkEnvironment configContext, ProjectConfig configState,
                              boolean sendEnabled, boolean hooksEnabled) {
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

        loadReflectiveHooks();

        // register the pending count adjustment with the reflective handler
        try {
            reflectiveHandler = new ReflectiveHandlerBuilder(this)
                    .register(STRINGS[55],
                            ExperimentManager2.class.getDeclaredMethod("", Integer.class))
                    .build(configContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            SdkLog.errorForced(TAG, STRINGS[54], e);
        }
        
        dataProvider.setListener(new DataProviderListener(this));

        // create sender
        List ups = new ArrayList<>();
        ups.add(new ProjectUploadTarget(configState));
        ups.add(dataProvider.getUploadTarget());

        ups.add(dispatchListener);

        syncManager = new SyncManager(dataStore, db1, db2, ups, this, configState, flagStore, environmentName, customerUserId, appKey, configContext, dataProvider.getSyncSource());
        registry.attach(this);

        syncManager.setStateListener(new SyncStateListener(this));

        AppState configCopy = dataStore.load();
        if (configCopy != null) {
            forcedIds = configCopy.getForcedIds();
            SdkLog.infoForced(TAG, STRINGS[53] + forcedIds.toString());

        } else {
            forcedIds = new HashSet<>();
        }

        refreshExperiments(userAttributes, deviceAttributes);
    }

    private void unenrollAll(ExperimentConfig oldConfig) {
        if(oldConfig == null) {
            return;
        }
        for (TestVariant variant : oldConfig.getExperiments(oldConfig.getActiveIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    private void diffConfigs(ExperimentConfig oldConfig, ExperimentConfig newConfig) {
        ExperimentConfig.diff(oldConfig, newConfig, new ConfigDiffHandler(this));
    }

    private synchronized void refreshExperiments(final Map<String, Object> userAttributes, final Map<String, Object> deviceAttributes) {
        refreshExperimentsWithCallback(userAttributes, deviceAttributes, new DefaultRefreshCallback(this));
    }

    private synchronized void refreshExperimentsWithCallback(final Map<String, Object> userAttributes, final Map<String, Object> deviceAttributes, final RefreshCallback callback) {
        final boolean updateTimestamp = userSettings.update(SettingsType.USER_ATTRIBUTES, userAttributes) || userSettings.update(SettingsType.DEVICE_ATTRIBUTES, deviceAttributes);

        final MetricsSnapshot snapshot = metricsRecorder.snapshot();

        syncManager.refresh(snapshot, forcedIds, getSnapshot(), new RefreshResultCallback(this, updateTimestamp, snapshot, callback));
    }

    private synchronized void updateState(final boolean upload, final MetricsSnapshot snapshot) {
        SdkLog.debug(TAG, STRINGS[11]);
        // step 0: update experiments for persistence.
        ExperimentConfig previousState = getCurrentConfig();

        if (previousState != null) {
            enrollmentStore.update(previousState);
        }

        if (upload) {
            // organize experiment records
            LinkedList<ExperimentRecord> experiments = new LinkedList<>();
            for (Long experimentId : getEnrolledIds()) {
                experiments.add(buildRecord(experimentId));
            }

            eventLog.logEnrollments(getEnrolledIds(), experiments);
        }

        // step 2: initiate sync if needed.
        if (snapshot.getExecutionCount() > metricsRecorder.getLastUploadedExecution() || eventLog.hasPendingEvents()) {
            registry.requestSync();
        }
    }
    
    synchronized void applyFetchedTest(ExperimentPayload test, String clientSet, String clientDiff, boolean lapsedExperimentRefresh) {
        if (shutdown) {
            return;
        }
        syncManager.applyFetched(test, clientSet, clientDiff, lapsedExperimentRefresh, metricsRecorder.snapshot(), forcedIds, getSnapshot(), null);
    }
    
    void applyFetchedTestAsync(final ExperimentPayload test, final String clientSet, final String clientDiff, final boolean lapsedExperimentRefresh) {
        backgroundExecutor.execute(new ApplyFetchedTask(this, test, clientSet, clientDiff, lapsedExperimentRefresh));
    }
    
    public synchronized void applyTest(final ExperimentPayload configState, final String clientSet, final String clientDiff, final RefreshCallback callback) {
        if (shutdown) {
            return;
        }
        syncManager.apply(configState, clientSet, clientDiff, metricsRecorder.snapshot(), forcedIds, getSnapshot(), callback);
    }

    public synchronized void setExperiments(ExperimentPayload configState) {
        if (shutdown) {
            return;
        }
        syncManager.setExperiments(configState);
    }

    public synchronized void flush() {
        if (shutdown) {
            return;
        }
        syncManager.flush();
    }

    private synchronized void commitState(final boolean upload, final MetricsSnapshot snapshot) {
        processingIds.clear();
        // step 1: organize experiment records
        LinkedList<ExperimentRecord> experiments = new LinkedList<>();
        for (Long uID : getEnrolledIds()) {
            experiments.add(buildRecord(uID));
        }

        // step 1b: queue any events
        if (upload) {
            eventLog.logState(-1, getEnrolledIds(), experiments);
        } else {
            int index = getCurrentState().getPayload().getSequence();
            eventLog.logState(index, getEnrolledIds(), experiments);
        }

        // step 3: set experiments with state and save state.
        enrollmentStore.update(getCurrentConfig());

        metricsRecorder.commit(snapshot.getMetrics(), snapshot.getTimestamp());

        Map<String, Object> attributes;
        try {
            attributes = attributeSource.getAttributes();
        } catch (RuntimeException e) {
            SdkLog.error(TAG, STRINGS[33], e);
            attributes = new HashMap<>();
        }

        // step 4: log enrollments again if the attributes changed
        if (userSettings.update(SettingsType.SOURCE_ATTRIBUTES, attributes)) {
            eventLog.logEnrollments(getEnrolledIds(), experiments);
        }

        // step 5: notify listeners
        registry.scheduleUpload();
        postRefresh();
        notifyProcessed();
    }

    final synchronized void postRefresh() {
        ExecutorHolder.threadPool.submit(new RefreshTask(this));
    }

    final void notifyProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners = null;
        // copy the listeners under the lock
        synchronized (this) {
            listeners = new LinkedList<>(processedListeners);
        }
        UiThread.runOnMainThread(new ProcessedNotifier(this, listeners));
    }

    private void notifyUnenrolled(final TestVariant variant, final Apptimize.UnenrollmentReason reason) {
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListenerTemp;
        synchronized (this) {
            enrollmentListenerTemp = enrollmentListener;
        }
        if (enrollmentListenerTemp != null) {
            final ApptimizeTestInfo info = toTestInfo(variant);
            UiThread.runOnMainThread(new UnenrolledNotifier(this, enrollmentListenerTemp, info, reason));
        }
    }

    private void notifyEnrolled(final TestVariant variant) {
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListenerTemp;
        synchronized (this) {
            enrollmentListenerTemp = enrollmentListener;
        }
        if (enrollmentListenerTemp != null) {
            final ApptimizeTestInfo info = toTestInfo(variant);
            UiThread.runOnMainThread(new EnrolledNotifier(this, enrollmentListenerTemp, info));
        }
    }

    final synchronized RequestContext getSnapshot() {
        int stateIndex = 0;
        if (getCurrentState() != null) {
            stateIndex = getCurrentState().getPayload().getSequence();
        }
        return new RequestContext(attributeSource, getUserAttributes(), getDeviceAttributes(), getFeatureFlags(),
                getAttributeSets(), getExperimentGroups(), configState.getProjectId(),
                stateIndex);
    }

    public void addForcedTest(Long id) {
        if (shutdown) {
            return;
        }
        forcedIds.add(id);
        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public void removeForcedTest(Long id) {
        if (shutdown) {
            return;
        }
        forcedIds.remove(id);

        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public void clearForcedTests() {
        if (shutdown) {
            return;
        }
        forcedIds.clear();

        refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedTests();
    }

    public synchronized void addListener(StateListener listener) {
        this.experimentListeners.add(listener);
    }

    public synchronized void addObserver(EventObserver observer) {
        eventObservers.add(observer);
    }

    public synchronized void saveForcedTests() {
        if (shutdown) {
            return;
        }

        AppState appData = dataStore.load();
        if (appData == null) {
            SdkLog.error(TAG, STRINGS[49]);
            return;
        }
        appData = appData.withForcedIds(forcedIds);

        dataStore.save(appData);
    }
    
    public synchronized void saveNow() {
        if (shutdown) {
            return;
        }
        AppState appData = dataStore.load();
        if (appData == null) {
            SdkLog.error(TAG, STRINGS[31]);
            return;
        }
        appData = appData.withSaveTime(clock.now());

        dataStore.save(appData);
    }

    public synchronized Long getStoredVersion() {
        AppState appData = dataStore.load();
        if (appData != null) {
            return appData.getVersion();
        }
        return null;
    }

    // posts the adjustment to the handler unless already on its thread
    private void updatePendingCount(Integer adjustment) {
        SdkLog.debugLocal(TAG, STRINGS[22] + adjustment);
        if (!configContext.getDispatcher().isCurrentThread()) {
            reflectiveHandler.post(STRINGS[23], adjustment);
            return;
        }
        pendingCount += adjustment;
        SdkLog.debugLocal(TAG, STRINGS[24] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                syncManager.processPending();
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

    public VariableValue getVariable(String variableName) {
        if (shutdown) {
            return null;
        }
        Long participatingExperiment = null;
        try {
            synchronized (this) {
                ExperimentConfig config = getCurrentConfig();
                if (config != null) {
                    participatingExperiment = config.getVariableExperiments().get(variableName);
                    // overridden values take precedence.
                    VariableValue ruledVariable = config.getOverriddenVariables().get(variableName);
                    if (ruledVariable != null) {
                        return ruledVariable;
                    }
                    VariableValue value = config.getVariables().get(variableName);
                    if (value != null) {
                        if (value instanceof DefaultVariableValue) {
                            SdkLog.debugForced(TAG, STRINGS[44] +
                                    TextUtil.quote(variableName) +
                                    STRINGS[41]);
                        } else {
                            SdkLog.debugForced(TAG, STRINGS[42] +
                                    TextUtil.quote(variableName) +
                                    STRINGS[43]);
                        }
                    }
                    return value;
                }
                return null;
            }
        } finally {
            if (participatingExperiment != null) {
                notifyTestUnenrolled(participatingExperiment);
            }
        }

    }

    private void notifyTestUnenrolled(long testId) {
        for (EventObserver eventObserver : eventObservers) {
            eventObserver.onTestAccessed(testId);
        }
    }

    private void notifyEvent(String eventName, EventType type, Map<String, Object> args) {
        for (EventObserver eventObserver : eventObservers) {
            eventObserver.onEvent(eventName, type, args);
        }
    }

    private void notifyRun(Long testId, boolean enrolledInVariation) {
        final Apptimize.OnExperimentRunListener experimentRunListenerTemp;
        final Apptimize.OnTestRunListener runListenerTemp;
        final TestVariant variant;
        synchronized (this) {
            ExperimentConfig config = getCurrentConfig();
            if (config == null) {
                return;
            }
            experimentRunListenerTemp = experimentRunListener;
            runListenerTemp = testRunListener;
            ConfigPayload experimentSet = config.getState().getPayload();
            if (experimentSet instanceof ExperimentPayload) {
                variant = ((ExperimentPayload) experimentSet).getVariant(testId);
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

        DebugConsole.logMessage(STRINGS[39] + enrolledInVariation +
                STRINGS[37] + (experimentRunListenerTemp != null ? STRINGS[38] : STRINGS[40]) +
                " " + variant.getExperimentId() + "" + variant.getTestName() + "" + variant.getVariantName());

        if(experimentRunListenerTemp != null) {
            UiThread.runOnMainThread(new ExperimentRunNotifier(this, experimentRunListenerTemp, variant, enrolledInVariation));
        }

        if(runListenerTemp != null){
            final ApptimizeTestInfo info = toTestInfo(variant);
            UiThread.runOnMainThread(new TestRunNotifier(this, runListenerTemp, info, enrolledInVariation));
        }
    }

    public synchronized void enrollByKey(String variableName) {
        if (shutdown) {
            return;
        }
        ExperimentConfig config = getCurrentConfig();
        if (config == null) {
            return;
        }
        Long experimentId = config.getVariableExperiments().get(variableName);
        if (experimentId == null) {
            // Cannot find the active experiment for the variable
            return;
        }
        TestVariant variant = getExperiment(experimentId);
        if (variant == null) {
            // Cannot find the variant for the id
            return;
        }
        if (config.getOverriddenVariables().containsKey(variableName)) {
            boolean inVariation =
                    enrollmentStore.enroll(experimentId, variant.getVariantIndex());
            notifyRun(experimentId, inVariation);
            // if we've already enrolled, don't notify repeatedly.
            if (!processingIds.add(experimentId)) {
                return;
            }

            if (DebugConsole.current != null) {
                DebugConsole.logMessage(STRINGS[32] +
                        experimentId + "" +
                        variant.getTestName() + "" +
                        variant.getVariantName());
            }

            metricsRecorder.recordParticipation(experimentId);

            eventLog.logParticipation(buildRecord(experimentId));

            recordAssignment(experimentId);
            registry.scheduleUpload();
        }
    }

    private TestVariant getExperiment(long experimentId) {
        AppState currentState = syncManager.getCurrentState();
        ConfigPayload experimentSet;

        if (currentState == null) {
            currentState = getCurrentConfig().getState();
            if (currentState == null) {
                return null;
            }
        }

        experimentSet = currentState.getPayload();
        if (!(experimentSet instanceof ExperimentPayload)) {
            return null;
        }

        return ((ExperimentPayload) experimentSet).getVariant(experimentId);
    }

    private ExperimentRecord buildRecord(long id) {
        TestVariant variant = getExperiment(id);
        if (variant == null) {
            return new ExperimentRecord(id, -1L, -1L);
        }
        return new ExperimentRecord(variant.getExperimentId(), variant.getCycle(), variant.getVariantIndex());
    }

    private void recordAssignment(long testId) {
        TestVariant currentExperiment = getExperiment(testId);
        if (currentExperiment == null) {
            return;
        }
        if (currentExperiment.getVariantIndex() == -1) {
            return;
        }
        String mappingKey = "" + testId + "" + currentExperiment.getCycle();
        String mappingKey2 = "" + currentExperiment.getVariantId() + "" + currentExperiment.getCycle();
        if (userSettings.get(SettingsType.ASSIGNMENTS, mappingKey) != null &&
                userSettings.get(SettingsType.ASSIGNMENTS, mappingKey2) != null) {
            SdkLog.verboseForced(TAG, STRINGS[45]);
            return;
        }
        SdkLog.verboseForced(TAG, STRINGS[48] + mappingKey + STRINGS[47] + mappingKey2 + STRINGS[46] + String.valueOf(currentExperiment.getVariantIndex()));
        setSetting(SettingsType.ASSIGNMENTS, mappingKey, new Integer(currentExperiment.getVariantIndex()));
        setSetting(SettingsType.ASSIGNMENTS, mappingKey2, new Integer(currentExperiment.getVariantIndex()));
    }

    public void enrollTestById(long testId) {
        if (shutdown) {
            TraceLog.log(STRINGS[19] + testId);
            return;
        }
        TraceLog.log(STRINGS[21] + testId);

        synchronized (this) {
            if (!processingIds.add(testId)) {
                TraceLog.logValue(STRINGS[17], testId);
                if (getEnrolledIds().contains(testId)) {
                    TraceLog.logValue(STRINGS[20], testId);
                    notifyRun(testId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                metricsRecorder.recordParticipation(testId);
                if (getEnrolledIds().contains(testId)) {
                    TraceLog.logValue(STRINGS[18], testId);
                    eventLog.logParticipation(buildRecord(testId));
                    TestVariant experiment = getExperiment(testId);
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
            notifyTestUnenrolled(testId);
        }
    }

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

    public void sendEvent(String name, EventType methodType, Map<String, Object> args) {
        if (shutdown) {
            return;
        }

        if (DebugConsole.current != null) {
            DebugConsole.logMessage(STRINGS[12] + methodType + STRINGS[15] + (name == null ? STRINGS[14] : name) + "");
        }

        if(name == null) {
            throw new NullPointerException(STRINGS[13]);
        }
        notifyEvent(name, methodType, args);

        synchronized(this) {
            if(methodType != EventType.LIFECYCLE && methodType != EventType.INTERNAL) {
                metricsRecorder.recordValue(methodType.getV3Prefix() + ExperimentManager2.buildMetricKey(name, methodType, args), 1.0);
            }
            eventLog.logEvent(name, methodType, args);
            registry.scheduleUpload();
        }
    }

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

    public void sendCustomEvent(String eventType, Map<String, Object> args) {
        if (shutdown) {
            return;
        }
        synchronized(this) {
            eventLog.logCustomEvent(eventType, args);
            registry.scheduleUpload();
        }
    }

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

    public void uploadExperimentData() {
        if (shutdown) {
            return;
        }
        AppState state;
        MetricsSnapshot snapshot;
        Map<String, String> settings;
        Map<String, Object> userAttributes;
        long lastExecutionUploaded;
        List<EventRecord> events;
        List<ExperimentRecord> records;
        // grab data to upload
        synchronized(this) {
            state = syncManager.getCurrentState();
            if (state == null) {
                SdkLog.info(TAG, STRINGS[35]);
                return;
            }

            snapshot = metricsRecorder.snapshot();
            settings = userSettings.getAllSettings();
            userAttributes = userSettings.getUserAttributes();
            lastExecutionUploaded = metricsRecorder.getLastUploadedExecution();
            events = eventLog.getPendingEvents();
            records = state.getPayload().getRecords();
            if (records == null || records.size() == 0) {
                SdkLog.info(TAG, STRINGS[36]);
                return;
            }
        }
        // send it
        HttpURLConnection err = registry.upload(records, state, snapshot, settings, userAttributes, lastExecutionUploaded, events, getCurrentConfig());
        if (err != null) {
            metricsRecorder.markUploaded(snapshot);
            eventLog.onUploaded(events, err);
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        eventLog.shutdown();
        metricsRecorder.shutdown();
        registry.shutdown();
    }

    public synchronized List<EnrolledTest> getEnrolledTests() {
        if (shutdown) {
            return new ArrayList<>();
        }
        ExperimentConfig config = syncManager.getCurrentConfig();
        if (config == null) {
            return new ArrayList<>();
        }
        return config.getEnrolledTests();
    }

    public synchronized AppState getCurrentState() {
        return syncManager.getCurrentState();
    }

    public synchronized void updateSettings(Map<String, Object> mappingDictionary) {
        updateSettingsFor(SettingsType.USER_ATTRIBUTES, mappingDictionary);
    }
    
    public synchronized void setSetting(SettingsType type, String label, Object value) {
        updateSettingsFor(type, new SingleSettingMap(this, label, value));
    }

    public synchronized void updateSettingsFor(SettingsType type, Map<String, Object> dictionary) {
        if (shutdown) {
            return;
        }

        boolean updateServer = userSettings.update(type, dictionary);

        // determine if we need to sync server or not.
        if (updateServer && type != SettingsType.ASSIGNMENTS) {
            refreshWithReason(STRINGS[0]);
        }
    }

    public synchronized void invalidateSetting(SettingsType settingsKey) {
        invalidateSettings(Arrays.asList(settingsKey));
    }

    public synchronized void invalidateSettings(List<SettingsType> keys) {
        if (shutdown) {
            return;
        }

        for (SettingsType key : keys) {
            userSettings.invalidate(key);
        }

        refreshWithReason(STRINGS[34]);
    }

    private synchronized void refreshWithReason(final String reason) {
        AppState config = syncManager.getCurrentState();
        if (config != null && config.getPayload() instanceof ExperimentPayload) {
            refreshExperimentsWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP,
                    new ReasonRefreshCallback(this, reason));
        }
    }

    private synchronized void loadReflectiveHooks() {
        try {
            Class<?> hookClass = Class.forName(STRINGS[27]);
            changeHook = hookClass.getDeclaredMethod(STRINGS[25], String.class, Map.class);
            testListHook = hookClass.getDeclaredMethod(STRINGS[29], String.class, String[].class);
            SdkLog.infoForced(TAG, STRINGS[26]);
        } catch (ClassNotFoundException e) {
            SdkLog.infoForced(TAG, STRINGS[30]);
        } catch (NoSuchMethodException e) {
            SdkLog.errorForced(TAG, STRINGS[28]);
        }
    }

    public synchronized void invokeTestHooks(final TestVariant variant) {
        if (changeHook != null && testListHook != null && hooksEnabled) {
            try {
                String hookKey = STRINGS[6];
                String name = variant.getTestName();
                String var = variant.getVariantName();
                Map<String, Object> data = new HashMap();
                data.put(STRINGS[5], variant.getTestName());
                data.put(STRINGS[8], variant.getVariantName());
                data.put(STRINGS[7], name + "" + var);
                changeHook.invoke(null, hookKey, data);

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
                SdkLog.errorForced(TAG, STRINGS[9]);
            } catch (InvocationTargetException e) {
                SdkLog.errorForced(TAG, STRINGS[10]);
            }
        }
    }

    private ApptimizeTestInfo toTestInfo(TestVariant variant) {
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
        Integer usage = (Integer) userSettings.get(SettingsType.ASSIGNMENTS, mappingKey);
        if (usage == null) {
            usage = 0;
        }

        return new ApptimizeTestInfo(variant.getTestName(), variant.getVariantId(),
                variant.getTestType(), variant.getVariantName(), testId,
                modifiedDate, enrollmentDate, enrollmentStore.isParticipating(testId), variant.getCycle(),
                variant.getVariantIndex(), usage,
                getCustomerUserId(), getEnvironmentName());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> tests = new HashMap<>();
        AppState state = syncManager.getCurrentState();
        if (state == null) {
            return Collections.unmodifiableMap(tests);
        }
        ConfigPayload experimentSet = state.getPayload();
        if (!(experimentSet instanceof ExperimentPayload)) {
            return Collections.unmodifiableMap(tests);
        }
        ExperimentPayload config = (ExperimentPayload)experimentSet;
        Set<Long> enrolledIds = getEnrolledIds();
        for (Long testId : enrolledIds) {
            TestVariant variant = config.getVariant(testId);
            if (variant == null) {
                SdkLog.errorForced(TAG, STRINGS[50] + testId + STRINGS[51]);
                continue;
            }

            ApptimizeTestInfo info = toTestInfo(variant);
            tests.put(variant.getTestName(), info);
        }
        return Collections.unmodifiableMap(tests);
    }

    public synchronized Map<Long, Map<String, Object>> getTestDetails() {
        Map<Long, Map<String, Object>> details = new HashMap<>();
        AppState state = syncManager.getCurrentState();
        if (state == null) {
            return Collections.unmodifiableMap(details);
        }
        ConfigPayload experimentSet = state.getPayload();
        if (!(experimentSet instanceof ExperimentPayload)) {
            return Collections.unmodifiableMap(details);
        }
        ExperimentPayload config = (ExperimentPayload) experimentSet;
        for (TestVariant variant : config.getVariants()) {
            Map<String, Object> detail = new HashMap<>();
            detail.put(STRINGS[2], variant.getExperimentId());
            detail.put(STRINGS[4], variant.getVariantName());
            detail.put(STRINGS[1], variant.getVariantId());
            detail.put(STRINGS[3], variant.getTestName());
            details.put(variant.getExperimentId(), Collections.unmodifiableMap(detail));

        }
        return Collections.unmodifiableMap(details);
    }

    public synchronized void setCustomerUserId(final String userId) {
        if (!ObjectUtil.equal(this.customerUserId, userId)) {
            unenrollAll(syncManager.getCurrentConfig());
            customerUserId = userId;
            eventLog.setCustomerUserId(userId);
            syncManager.setCustomerUserId(userId);
            invalidateSettings(Arrays.asList(SettingsType.USER_ATTRIBUTES, SettingsType.USER_DATA, SettingsType.USER_PROPERTIES,
                    SettingsType.USER_GROUPS, SettingsType.USER_FLAGS));
            diffConfigs(null, syncManager.getCurrentConfig());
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
        return syncManager.getEnrolledIds();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(userSettings.getUserAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() { return userSettings.getDeviceAttributes(); }

    public synchronized Map<String, Object> getAttributesFor(AttributeScope type) {
        return userSettings.getAttributes(type);
    }

    public synchronized Map<String, Object> getSettings(SettingsType type) {
        return userSettings.getSettings(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getExperimentGroups() {
        return Collections.unmodifiableMap(dataProvider.getGroups());
    }

    public synchronized List<Map<String, Object>> getAttributeSets() {
        return Collections.unmodifiableList(attributeStore.getAttributeSets());
    }

    public static Map<String, Object> getSettingsFrom(UserSettings settings, SettingsType type) {
        return settings.getSettings(type);
    }

    public synchronized ExperimentConfig getCurrentConfig() {
        return syncManager.getCurrentConfig();
    }

    public synchronized AttributeSource getAttributeSource() {
        return attributeSource;
    }
}
