package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's start sequence: from the arguments of an SdkInitTask it builds and starts each part (hooks, lifecycle
 * tracking, storage, network layer, config engine, service link, visual editing) and makes the engine the facade's
 * ready SDK; InitSequenceTask runs its steps in order. It also opens the facade's wait for the metadata once the
 * manager has processed its experiments.
 */
final class SdkInitializer implements Apptimize.OnExperimentsProcessedListener {
    static boolean sequenceFlag;

    private static final String TAG = SdkInitializer.class.getSimpleName();
    /** Server base, metadata path, upload path, dashboard address, and log messages. */
    private static final String[] strings = { "", "", "", "", "", "" };
    /** Files of the state, config snapshot, cached state, attribute set and event record databases. */
    private static final String[] databaseNames = { "sdk-state.db", "sdk-snapshot.db", "sdk-cache.db",
            "sdk-payload.db", "sdk-events.db" };
    /** How long the manager's upload waits after a change, so that changes close together go in one upload. */
    static final long UPLOAD_DELAY_MILLIS = 5000L;
    /** How often the watchdog checks that the main thread and the dispatcher answer. */
    static final int WATCHDOG_INTERVAL_MILLIS = 500;

    final SdkInitTask task;
    final ConfigContext config;

    boolean developerMode;
    String environmentName;
    String serverUrl;
    boolean explicitActivitiesOnly;
    boolean optOut;
    boolean hooked;

    ActivityCallbacks callbacks;
    ActivityLifecycleTracker lifecycle;

    DatabaseProvider stateDatabase;
    DatabaseProvider snapshotDatabase;
    DatabaseProvider cacheDatabase;
    DatabaseProvider payloadDatabase;
    DatabaseProvider eventDatabase;
    PayloadStore payloadStore;
    StateStore stateStore;
    StateHolder primaryStateHolder;
    StateHolder secondaryStateHolder;

    DeviceAttributeSource attributes;
    EventRecorder recorder;
    UploadScheduler uploadScheduler;
    DataProvider dataProvider;

    ExperimentManager manager;
    MetadataSync sessionTracker;
    EventReportingClient dashboard;
    SdkController controller;
    ScreenTracker screenTracker;

    SdkInitializer(SdkInitTask task) {
        this.task = task;
        // The config is read from the facade once, when the initializer is built.
        this.config = Apptimize.config;
    }

    /** Developer mode decides the dashboard link and how much is logged. */
    void prepare() {
        developerMode = task.developerModeChecker.getValue();
        // developerMode must be set here, before setUpNetwork and restoreState read it.
        DeveloperMode.enabled = developerMode;
    }

    /** Reads the app's properties. */
    void loadSettings() {
        final Properties properties = task.configurableProperties;
        environmentName = SdkController.readEnvironment(properties);
        serverUrl = SdkController.readServerUrl(properties);
        // Without a URL in the properties the built-in base is used. The metadata and upload paths
        // are appended to it later.
        if (serverUrl == null) {
            serverUrl = strings[0];
        }
        explicitActivitiesOnly = SdkController.readEnabledFlag(properties);
        optOut = SdkController.readOptOut(properties);
    }

    /** The method hooks; where they are unsupported the SDK goes on without them. */
    void registerHooks() {
        ApptimizeBootstrap.markSetupRequested();
        hooked = ApptimizeBootstrap.setUp(task.context, config, true, task.appKey, task.guid);
        // Setup goes on without the hooks; the failure is only logged.
        if (!hooked) {
            ApptimizeLog.info(TAG, strings[4] + ApptimizeBootstrap.describeState());
        }
    }

    /** Lifecycle tracking: activity events from the hooks, or else from the framework's callbacks. */
    void registerListeners() {
        if (ApptimizeBootstrap.isSupported()) {
            callbacks = new HookActivityCallbacks(task.context.getClassLoader());
        } else {
            // The dispatched task fills observer; callbacks gets whatever the reference holds when
            // execute returns.
            final AtomicReference<ActivityCallbacks> observer = new AtomicReference<ActivityCallbacks>();
            TaskDispatcher.execute(new ManagerInitTask(task.context, task.context, observer));
            callbacks = observer.get();
        }
        // callbacks is passed to the tracker here and to ScreenTracker in startServices.
        lifecycle = new ActivityLifecycleTracker(callbacks, config, config.getConfig());
    }

    /** ProcessLock: the databases, the stored states, and the preference store with its stale files cleared. */
    void setUpStorage() {
        // databaseNames order: state, snapshot, cache, attribute set, event records. Indices 0 to
        // 4 must follow it.
        stateDatabase = new DatabaseProvider(task.context, databaseNames[0]);
        snapshotDatabase = new DatabaseProvider(task.context, databaseNames[1]);
        cacheDatabase = new DatabaseProvider(task.context, databaseNames[2]);
        payloadDatabase = new DatabaseProvider(task.context, databaseNames[3]);
        eventDatabase = new DatabaseProvider(task.context, databaseNames[4]);
        // payloadStore must exist before primaryStateHolder wraps it.
        payloadStore = new PayloadStore(payloadDatabase, config);
        stateStore = new StateStore(stateDatabase, config, false);
        primaryStateHolder = new StateHolder(payloadStore);
        secondaryStateHolder = new StateHolder(task.sdkParametersManager);
        SdkController.bootstrap(primaryStateHolder, secondaryStateHolder, task.context, config);
    }

    /** The network layer: the event record pipeline, the manager's uploads and the URL-set fetches. */
    void setUpNetwork() {
        attributes = new DeviceAttributeSource(task.context, developerMode);
        // eventDatabase comes from setUpStorage, so storage must be set up before the network
        // layer.
        recorder = new EventRecorder(config, eventDatabase, null, task.apiClient, serverUrl + strings[2]);
        // The facade's tracker is the same uploader the manager's EventLog gets in restoreState.
        Apptimize.tracker = recorder.uploader;
        uploadScheduler = new UploadScheduler(task.apiClient, ExecutorHolder.scheduler, UPLOAD_DELAY_MILLIS);
        dataProvider = new DataProvider(task.apiClient, ExecutorHolder.threadPool,
                new TaskExecutor(ExecutorHolder.singleExecutor), attributes);
    }

    /** The config engine: the manager restores its state; the metadata sync, the dashboard link and the engine. */
    void restoreState() {
        // attributes comes from setUpNetwork, so the network layer must be set up before this
        // step.
        final Map<String, Object> deviceAttributes = attributes.getAttributes();
        // This initializer is the manager's only processed listener, so onExperimentsProcessed
        // below opens initLatch. The last argument is true unless the app opted out.
        manager = new ExperimentManager(stateStore, new EventLog(config.getClock(), recorder.uploader, task.guid),
                payloadStore, new MetricsRecorder(), new PrefixedAttributes(), new AttributeResolver(), dataProvider,
                new EnrollmentStore(config.getClock()), null, null, null,
                Collections.<Apptimize.OnExperimentsProcessedListener>singletonList(this), attributes, task.appKey,
                environmentName, task.guid, new HashMap<String, Object>(), deviceAttributes, snapshotDatabase,
                cacheDatabase, new RunnableDispatcher(), uploadScheduler, task.context, config,
                task.sdkParametersManager, explicitActivitiesOnly, !optOut);
        Apptimize.experimentManager = manager;
        sessionTracker = new MetadataSync(task.apiClient, Apptimize.connectivity, config, manager,
                task.sdkParametersManager, serverUrl + strings[1], ExecutorHolder.threadPool);
        // Outside developer mode, dashboard stays null, and the controller and later steps get
        // null.
        if (developerMode) {
            dashboard = new EventReportingClient(task.appKey, environmentName, task.guid, strings[3],
                    new TransportFactory(), manager, sessionTracker, config, Apptimize.connectivity.isOffline());
            // Recorded events are forwarded to the dashboard link only in developer mode.
            recorder.eventForwarder.client = dashboard;
        }
        controller = new SdkController(manager, dashboard, config, task.context, task.appKey, primaryStateHolder,
                secondaryStateHolder, task.options, task.configurableProperties, developerMode);
        // The facade gets the controller only after the manager and dashboard link it holds are
        // built.
        Apptimize.readyInternal = controller;
    }

    /** Joins the manager and the dashboard link to the lifecycle, and switches the metadata syncs on. */
    void scheduleTasks() {
        lifecycle.onResult(new LifecycleListener(manager));
        // dashboard is null outside developer mode.
        if (dashboard != null) {
            dashboard.subscribe(lifecycle);
        }
        // Syncs are switched on process-wide, and only after the manager is joined to the
        // lifecycle.
        MetadataSync.setEnabled(true);
    }

    /** The service link, visual editing, the first metadata sync, and the watchdog. */
    void startServices() {
        config.eventDispatcher().start(task.context);
        screenTracker = new ScreenTracker(task.context.getClassLoader(), callbacks, dashboard, config, manager,
                new ActivityDispatcher(), new ImageLoader(task.context), explicitActivitiesOnly);
        // The first sync needs the syncs switched on in scheduleTasks, so that step must run
        // before this one.
        sessionTracker.startNewSession();
        // The watchdog checks every 500 ms.
        Apptimize.watchdog = new Watchdog(config, WATCHDOG_INTERVAL_MILLIS);
        Apptimize.watchdog.start();
    }

    /** Reports what the crash guard kept from the last run. */
    void finish() {
        config.getConfig().reportPending(config);
        ApptimizeLog.info(TAG, strings[5] + task.appKey);
    }

    @Override
    public void onExperimentsProcessed() {
        // Called on every processing pass. Once the latch's count reaches zero, later calls do
        // nothing.
        Apptimize.initLatch.countDown();
    }
}
