/*
 * Keeps a primary and a cached config store, tracks which one drives behaviour through
 * activeState, and holds the ExperimentSnapshot built from the active record. Incoming configs
 * arrive through trackEvent and trackInternal, which either only save a record or, when
 * shouldReplace says so, run a TrackTask through the dispatch listeners. applyConfig and
 * applyIfNewer lead into processUpdate, which evaluates targeting and allocations for the session,
 * swaps the snapshot in replaceConfig and publishes metrics. Bridge messages either switch to the
 * cached store with a pushed config or return to the primary one. Snapshot changes reach listeners
 * asynchronously on a thread pool, and many members lock on the instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Holds the primary and the cached config states and switches between them.
 */
public class ConfigSyncManager implements SharedState
{
    /**
     * Set to the simple class name and passed as the tag to every log call in this class.
     */
    static final String logTag;
    /**
     * Table of decoded strings; entries are picked by index as log messages and as bridge message
     * and method names.
     */
    private static final String[] strings;

    static
    {
        // Each entry passes through decode while the class loads, so the table holds the decoded
        // forms.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        // Assigned in the same static block, so both fields are ready before any constructor runs.
        logTag = ConfigSyncManager.class.getSimpleName();
    }

    /** Reverses the XOR applied to the stored strings. */
    private static String decode(String encoded)
    {
        // toCharArray returns a new array, so the argument string is not changed.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            // The mask cycles with period five over the character position; index 7 gives 7 % 5 =
            // 2, so the third mask applies. XOR is its own inverse, so masking the result again
            // gives back the input.
            switch (index % 5)
            {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }

    /**
     * Dispatch listeners; each task run wraps them with FrozenList.of before building the task.
     */
    private final List<DispatchListener> providers;
    /**
     * Copy-on-write list, so notification tasks on pool threads can iterate it while addListener
     * adds to it.
     */
    List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    /**
     * Null until the first snapshot is built or loaded; getChecksum and getKeys treat null as
     * empty.
     */
    private ExperimentSnapshot currentConfig;

    /**
     * Built in the constructor from the cache database; fallbackToCache makes it the active store.
     */
    private final StateStore cachedState;
    private final AttributeResolver resolver;
    /**
     * Receives applyFetchedTest whenever the active store is switched in either direction.
     */
    private final ExperimentManager eventSink;
    private EnvironmentSource environment;
    private SharedStateLink bridge;
    private DatabaseProvider source;

    /** The state that currently drives the user experience. */
    StateStore activeState;
    /**
     * Always the store passed to the constructor; isCachedMode compares activeState against it by
     * identity.
     */
    private final StateStore primaryState;
    private final String apiKey;
    private String userKey;
    private final String appId;

    /**
     * Counts handleRetry calls made while in cached mode; only fallbackToCache resets it to zero.
     */
    private int retryCount = 0;
    /**
     * Receives the built allocation state in processUpdate, before the new snapshot replaces the
     * old one.
     */
    private final ConfigState tracker;
    private final ConfigContext config;

    public ConfigSyncManager(
            StateStore state,
            DatabaseProvider source,
            DatabaseProvider cacheBase,
            List<DispatchListener> dispatchers,
            ExperimentManager manager,
            ConfigState tracker,
            AttributeResolver resolver,
            String apiKey,
            String userKey,
            String appId,
            ConfigContext config,
            EnvironmentSource environment)
    {
        // Both fields point to the same store, so isCachedMode is false unless the cache branch
        // below runs.
        this.activeState = state;
        this.primaryState = state;
        this.source = source;
        this.providers = dispatchers;
        this.eventSink = manager;
        this.tracker = tracker;
        this.resolver = resolver;
        this.apiKey = apiKey;
        this.appId = appId;
        this.config = config;
        this.environment = environment;
        setUserKey(userKey);

        ApptimizeLog.info(logTag, strings[8]);
        // When the cache database already holds a record, the manager starts in cached mode and
        // refreshes that store.
        cachedState = new StateStore(cacheBase, config, true);
        if (cachedState.getRecord() != null)
        {
            activeState = cachedState;
            cachedState.refresh();
        }

        // registers the methods the bridge may invoke by reflection
        try
        {
            // Each registerMethod call returns the binder, so the calls chain; bind then attaches
            // the binder to the event dispatcher from the context.
            bridge = new ReflectiveBinder(this).
                registerMethod(
                    strings[9],
                    ConfigSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).
                registerMethod(strings[10], ConfigSyncManager.class.getDeclaredMethod("")).
                registerMethod(strings[7], ConfigSyncManager.class.getDeclaredMethod("", Map.class)).
                bind(config.eventDispatcher());
        }
        catch (NoSuchMethodException e) {
            // When a method lookup fails, a binder without registered methods is bound instead, so
            // bridge is set after construction in both paths.
            ApptimizeLog.errorForced(logTag, strings[11], e);
            bridge = new ReflectiveBinder(this).bind(config.eventDispatcher());
        }

        setUserKey(userKey);
    }

    /** Adler32 checksum over the keys of the current snapshot. */
    @Override
    public synchronized long getChecksum()
    {
        // Experiment ids and then snapshot keys are serialized into one Adler32; swapping the two
        // updates would give a different value.
        Adler32 checksum = new Adler32();

        // Empty sets stand in when there is no snapshot, so a checksum is still produced.
        Set<Long> keys = new HashSet<Long>();
        Set<String> viewTargetKeys = new HashSet<String>();
        if (currentConfig != null)
        {
            keys = currentConfig.getExperimentIds();
            viewTargetKeys = currentConfig.getKeys();
        }

        // Every bridge.send call passes this value along with its message.
        ArgumentChecks.updateChecksum(checksum, ArgumentChecks.serialize(keys));
        ArgumentChecks.updateChecksum(checksum, ArgumentChecks.serialize(viewTargetKeys));
        return checksum.getValue();
    }

	/**
	 * These three SharedState methods have empty bodies, so calls through the interface have no
	 * effect.
	 */
	@Override
	public void flush() {}
	@Override
	public void submit() {}
    @Override
    public void load() {}

    public synchronized void trackEvent(
        final ExperimentConfig root,
        String userId,
        String userAttributes,
        final ExperimentState metrics,
        Set<Long> metric,
        final ClientState session,
        final Describable decorator
    )
    {

        // In primary mode the record goes through trackInternal and may be applied. In cached mode
        // it is only saved into the primary store, with false as the last StateRecord argument
        // where trackInternal passes true, and the decorator runs at once while the cached config
        // keeps driving.
        if (!isCachedMode())
        {
            trackInternal(root, userId, userAttributes, false, metrics, metric, session, decorator);
        }
        else
        {
            StateRecord snapshot = new StateRecord(appId, userId, userAttributes, config.getRuntime().getSessionInfo(), root, metric, StringUtils.newId(), false);
            primaryState.save(snapshot);
            if(decorator != null)
                decorator.run();
        }
    }

    /** Applies the config of the active record, or runs the callback directly when there is none. */
    public synchronized void applyConfig(final ExperimentState inlineMetrics, final Set<Long> visibilityMetrics, final ClientState session, final Describable cb)
    {
        // Reads the record of whichever store is active, so in cached mode the cached config is
        // applied.
        StateRecord refState = activeState.getRecord();
        if (refState != null)
        {
            VersionedConfig ref = refState.getConfig();
            if (ref instanceof ExperimentConfig)
            {
                // runImmediate builds an ImmediateTask and runs it on the calling thread; the
                // ApplyConfigTask callback receives the config, metrics and record.
                runImmediate(ref, new ApplyConfigTask(this, ref, inlineMetrics, refState, visibilityMetrics, session, cb));
            }
            else
            {
                // Disk writes are allowed under StrictMode while the snapshot is loaded from the
                // source database helper; the finally block restores the previous policy even when
                // loading throws.
                StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
                try
                {
                    ExperimentSnapshot old = currentConfig;
                    currentConfig = SnapshotLoader.load(source.getHelper(), config);
                    // Listeners get the old and the loaded snapshot as a LOCAL change.
                    notifyChange(old, currentConfig, ChangeType.LOCAL);
                }
                finally
                {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runImmediate(ref, new SourceLoadedTask(this, cb));
            }
        }
        else
        {
            // With no active record the callback runs directly on the calling thread, so cb must
            // be non-null here.
            ApptimizeLog.debugForced(logTag, strings[12]);
            cb.run();
        }
    }

    /**
     * Applies the config unless the active record already holds a later revision.
     */
    private synchronized void applyIfNewer(VersionedConfig ref, ExperimentState inlineMetrics, StateRecord refState, Set<Long> visibilityMetrics, ClientState session)
    {
        StateRecord old = getActiveSnapshot();
        // getType serves as the revision. An active record of type 5 and an incoming config of
        // type 4 return early; equal types such as 5 and 5 proceed.
        if (old != null && old.getConfig().getType() > ref.getType())
        {
            return;
        }

        // The cast throws ClassCastException for any VersionedConfig that is not an
        // ExperimentConfig.
        processUpdate((ExperimentConfig)ref, inlineMetrics, refState, visibilityMetrics, session);
    }

    public void setUserKey(String userId)
    {
        userKey = userId;
    }

    private static Describable createTask(
        final VersionedConfig t,
        final FrozenList<DispatchListener> dispatchers,
        final Describable callback)
    {
        // Same arguments as createImmediateTask, but wraps them in a SyncedTask.
        return new SyncedTask(dispatchers, callback, t);
    }

    static Describable createImmediateTask(
        final VersionedConfig t,
        final FrozenList<DispatchListener> dispatchers,
        final Describable callback)
    {
        return new ImmediateTask(dispatchers, callback, t);
    }

    private void runTask(VersionedConfig t, Describable callback)
    {
        // The task is built and run on the calling thread, not queued.
        createTask(t, FrozenList.of(providers), callback).run();
    }

    private void runImmediate(VersionedConfig t, Describable callback)
    {
        createImmediateTask(t, FrozenList.of(providers), callback).run();
    }

    void handleRetry()
    {
        // Does nothing unless the config is enabled and the cached store is active.
        if (!config.getConfig().isEnabled() || !isCachedMode())
        {
            return;
        }

        // The first call refreshes the active store and the second switches to the primary one;
        // after that the mode check above returns early until fallbackToCache resets the count.
        retryCount++;

        if (retryCount == 2)
        {
            switchToLive();
        }
        else if (retryCount == 1)
        {
            activeState.refresh();
        }
    }

    /**
     * Switches to the cached state and reports the given config.
     */
    public void fallbackToCache(ExperimentConfig ref)
    {
        // Only the store switch runs under the lock; the event sink and the bridge are called
        // after it is released.
        synchronized (this)
        {
            retryCount = 0;
            ApptimizeLog.info(logTag, strings[6]);
            activeState = cachedState;
            activeState.refresh();
            activeState.restore();
        }
        // The last argument is true here as in switchToLive.
        eventSink.applyFetchedTest(ref, "", null, true);
        try
        {
            // Sends the pushed config as a map with the checksum; if serializing fails the error
            // is logged and reported, but the switch to the cached store has already happened.
            bridge.send(strings[4], getChecksum(), new Object[]{JsonUtils.toMap(ref.toJson())});
        }
        catch (JSONException e)
        {
            ApptimizeLog.warningForced(logTag, strings[5], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
        }
    }

    public void switchToLive()
    {
        StateRecord refState = null;
        VersionedConfig ref = null;
        synchronized (this)
        {
            // The outgoing store is refreshed before the primary store becomes active.
            activeState.refresh();
            activeState = primaryState;
            refState = activeState.getRecord();
            if (refState != null)
            {
                ref = refState.getConfig();
            }
        }

        // instanceof is false for null, so a missing record or a config of another type skips the
        // event sink.
        if (ref instanceof ExperimentConfig)
        {
            eventSink.applyFetchedTest((ExperimentConfig)ref, refState.getUserId(), refState.getUserAttributes(), true);
        }

        // Sent with a single null argument and the checksum of the snapshot current at that
        // moment.
        bridge.send(strings[17], getChecksum(), new Object[]{null});
    }

    public void onMessage(final Map<Object, Object> msg)
    {
        // A null message means a return to the primary store.
        if (msg == null)
        {
            switchToLive();
            return;
        }

        ExperimentConfig ref = null;
        try {
            // If parsing fails, ref stays null, the error is reported and the active store is left
            // as it is.
            ref = ExperimentConfig.fromJsonV4(JsonUtils.toJsonObject(msg), config);
        } catch (JSONException e) {
            ApptimizeLog.warningForced(logTag, strings[0], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
        }

        if (ref != null)
        {
            fallbackToCache(ref);
        }
    }

    synchronized void trackInternal(
        final ExperimentConfig root,
        String userId,
        String userAttributes,
        boolean eventOnly,
        final ExperimentState metrics,
        Set<Long> visibilityMetrics,
        final ClientState session,
        final Describable decorator)
    {

        StateRecord refState = activeState.getRecord();
        // Each call creates a record with a fresh id and true as its last argument.
        StateRecord snapshot = new StateRecord(appId, userId, userAttributes, config.getRuntime().getSessionInfo(), root, visibilityMetrics, StringUtils.newId(), true);
        // When eventOnly is false and shouldReplace finds nothing new, the record is only saved
        // and the decorator runs. Otherwise a TrackTask carrying the config type runs through
        // runTask; eventOnly true always takes that path.
        if (!eventOnly && !shouldReplace(refState, snapshot))
        {
            activeState.save(snapshot);
            if (decorator != null)
            {
                decorator.run();
            }
            return;
        }

        runTask(root, new TrackTask(this, root.getType(), snapshot, root, metrics, visibilityMetrics, session, decorator));
    }

    private static Map<String, Map<Object, Object>> serializeEntries(Map<String, VariableSetting> target) throws JSONException
    {
        Map<String, Map<Object, Object>> serialized = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, VariableSetting> entry : target.entrySet())
        {
            // Keys are kept and each setting becomes its JSON form converted to a map, the shape
            // updateConfig decodes.
            serialized.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return serialized;
    }

    private Map<String, VariableSetting> deserializeEntries(Map<String, Map<Object, Object>> target) throws JSONException, ApiException
    {
        Map<String, VariableSetting> deserialized = new HashMap<String, VariableSetting>();
        for (Map.Entry<String, Map<Object, Object>> entry : target.entrySet())
        {
            try
            {
                // A ClassCastException from the decoder is turned into a JSONException, so one bad
                // entry aborts the whole map and callers handle it as a JSON error.
                deserialized.put(entry.getKey(), (VariableSetting)SettingDecoder.decode(JsonUtils.toJsonObject(entry.getValue()), config));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return deserialized;
    }

    /** Replaces the current snapshot with one decoded from the given maps. */
    private synchronized void updateConfig(
        final Map<Object, Object> flickerPrevention,
        final Map<String, Map<Object, Object>> options,
        final Map<String, Map<Object, Object>> tracks,
        final Map<String, Long> rollouts,
        final Set<Long> goals,
        final Set<String> containers,
        final List<Object> groups)
    {
        try
        {
            // All constructor arguments are decoded before the assignment, so on any error
            // currentConfig keeps the previous snapshot and no change is reported.
            ExperimentSnapshot old = currentConfig;
            // The parameter order matches the argument array that replaceConfig sends over the
            // bridge.
            currentConfig = new ExperimentSnapshot(
                StateRecord.fromJson(JsonUtils.toJsonObject(flickerPrevention), config),
                deserializeEntries(options),
                deserializeEntries(tracks),
                rollouts,
                goals,
                containers,
                ConfigGroup.listFromJson(JsonUtils.toJsonArray(groups))
            );
            // Changes built from the bridge maps are reported as REMOTE.
            notifyChange(old, currentConfig, ChangeType.REMOTE);
        }
        catch (JSONException e)
        {
            ApptimizeLog.warningForced(logTag, strings[2], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
        }
        catch (ApiException e)
        {
            ApptimizeLog.warningForced(logTag, strings[3], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
        }
    }

    /** Replaces the prior snapshot and sends the new one over the bridge. */
    private synchronized void replaceConfig(
        final StateRecord snapshot,
        Map<String, VariableSetting> options,
        Map<String, VariableSetting> tracks,
        Map<String, Long> rollouts,
        Set<Long> goals,
        Set<String> containers,
        List<ConfigGroup> groups
    )
    {

        // The snapshot is swapped and listeners are queued first, so the checksum sent below
        // reflects the new snapshot.
        ExperimentSnapshot old = currentConfig;
        currentConfig = new ExperimentSnapshot(snapshot, options, tracks, rollouts, goals, containers, groups);
        notifyChange(old, currentConfig, ChangeType.LOCAL);

        try
        {
            // The seven arguments keep the order of updateConfig's parameters, with settings and
            // groups converted to maps and lists.
            bridge.send(
                strings[14],
                getChecksum(),
                new Object[]{
                    JsonUtils.toMap(snapshot.toJson()),
                    serializeEntries(options),
                    serializeEntries(tracks),
                    rollouts,
                    goals,
                    containers,
                    JsonUtils.toList(ConfigGroup.listToJson(groups))
                }
            );
        }
        catch (JSONException e)
        {
            ApptimizeLog.warningForced(logTag, strings[13], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
        }
    }

    /** Evaluates the config for the session, stores the resulting snapshot and publishes the metrics. */
    private synchronized void processUpdate(
            final ExperimentConfig root,
            final ExperimentState metrics,
            final StateRecord snapshot,
            Set<Long> goals,
            final ClientState session)
    {
        // Works on a copy of the metrics' experiment list, since previous experiments that are not
        // enrolled are appended to it below.
        List<ExperimentDefinition> experiments = new ArrayList<ExperimentDefinition>(metrics.getExperiments());
        Map<Long, ExperimentDefinition> previous = metrics.getExperimentsById();

        // The resolver runs before the session is augmented, so its resolved values, the
        // environment attributes and the config revision are all visible to later rule checks.
        resolver.resolve(root.getNotices(), session);
        final ClientState augmented = session
                .withResolved(resolver.getResolved())
                .withEnvironment(environment.getAttributes())
                .withRevision(root.getType());

        Map<String, VariableSetting> options = new HashMap<String, VariableSetting>();
        Map<String, VariableSetting> tracks = new HashMap<String, VariableSetting>();
        Map<String, Long> rollouts = new HashMap<String, Long>();
        Map<Long, ExperimentDefinition> enrolled = new HashMap<Long, ExperimentDefinition>();
        Set<Long> activeIds = new HashSet<Long>();
        List<ConfigGroup> groups =  new ArrayList<ConfigGroup>();
        final ConfigBuilder state = ConfigBuilder.createDefault();

        // A null item list counts as a match, as allMatch shows.
        boolean targets = allMatch(root.getItems(), augmented);
        // Option tracks are built only when the set of goals is empty.
        if (goals.isEmpty())
        {
            buildOptions(root, tracks, rollouts, groups, augmented, config);
        }

        Set<String> keys = collectKeys(root, goals, augmented);
        // Fills enrolled, options, activeIds, rollouts, groups and the allocation state in one
        // traversal of the config.
        buildAllocations(root, previous, enrolled, options, activeIds, rollouts, groups, state, goals, augmented, apiKey, userKey, config);

        for (GroupRule group : root.getGroupRules())
        {
            // A group is added when any of its any-rules matches, or when all its all-rules and
            // all root items match. With no any-rule true, all-rules true but root items failing,
            // the group is left out.
            if (anyMatches(group.getAnyRules(), augmented) ||
                (allMatch(group.getAllRules(), augmented) && targets))
            {
                groups.add(group.getGroup());
            }
        }

        // Experiments from the previous metrics that were not enrolled this time are kept in the
        // published list.
        for(Map.Entry<Long, ExperimentDefinition> entry : previous.entrySet())
        {
            Long id = entry.getKey();
            if(!enrolled.containsKey(id))
                experiments.add(entry.getValue());
        }

        tracker.setState(state.build());

        // activeIds and the collected keys fill the goals and containers slots of the new
        // snapshot.
        replaceConfig(
            snapshot,
            options,
            tracks,
            rollouts,
            activeIds,
            keys,
            groups
        );

        // Enrolled experiments and the merged list are published with -1 as the third value.
        publishState(new ExperimentState(enrolled, experiments, -1L));
        ApptimizeLog.verboseForced(logTag, strings[16] + keys);
        ApptimizeLog.infoForced(logTag, strings[15]);
    }

    private static boolean anyMatches(List<TargetingRule> targets, ClientState session)
    {
        for(TargetingRule target : targets)
        {
            // A null result counts as no match, and an empty list gives false.
            Boolean result = target.evaluate(session);
            if (result != null && result)
                return true;
        }
        return false;
    }

    private static boolean allMatch(List<TargetingRule> targets, ClientState session)
    {
        // A null list counts as a match. An empty list also gives true, and any null or false
        // result gives false, so results true, null give false.
        if(targets == null)
            return true;
        for(TargetingRule target : targets)
        {
            Boolean result = target.evaluate(session);
            if(result == null || !result)
                return false;
        }
        return true;
    }

    private static Set<String> collectKeys(
        final ExperimentConfig root,
        Set<Long> goals,
        final ClientState session)
    {
        // The collector gets the same filter instances that the traversal applies, and its keys
        // are read after the walk.
        final KeyCollector data = new KeyCollector();
        final ExperimentFilter experimentFilter = new ExperimentFilter(goals);
        KeyCollector.setExperiments(data, experimentFilter);
        final SessionFilter sessionFilter = new SessionFilter(session);
        KeyCollector.setSession(data, sessionFilter);

        KeyTraversal visitor = new KeyTraversal(data);
        visitor.addFilter(experimentFilter);
        visitor.addFilter(sessionFilter);

        root.accept(visitor);
        return KeyCollector.getKeys(data);
    }

    /**
     * Walks the config and fills the given allocation, option, id, rollout and group collections.
     */
    private static void buildAllocations(
            final ExperimentConfig root,
            Map<Long, ExperimentDefinition> pending,
            Map<Long, ExperimentDefinition> assignments,
            Map<String, VariableSetting> options,
            Set<Long> activeIds,
            Map<String, Long> rollouts,
            List<ConfigGroup> groups,
            ConfigBuilder state,
            Set<Long> goals,
            final ClientState session,
            String apiKey, String userKey,
            ConfigContext config)
    {
        // Visitors are chained as evaluator, then rules, then the bucket recorder, all combined
        // through nested StatePair objects.
        final ApiRuleVisitor rules = new ApiRuleVisitor(
            pending,
            assignments,
            activeIds,
            options,
            rollouts,
            groups,
            config);
        final RuleEvaluator evaluator = new RuleEvaluator(null);
        final BucketRecorder origin = new BucketRecorder(state);
        final StatePair visitors = new StatePair(
            evaluator,
            new StatePair(
                rules,
                origin));

        final SessionFilter sessionDecorator = new SessionFilter(session);
        final ParentLinker parentLinker = new ParentLinker();
        final BucketResolver variants = new BucketResolver();
        final ExperimentFilter responsive = new ExperimentFilter(goals);
        final VisibilityFilter visibleOnly = new VisibilityFilter();

        // The traversal receives the api key and user key with the chained visitors.
        ConfigTraversal tree = new ConfigTraversal(apiKey, userKey, visitors);

        // Filters are added in this order: session, goals, parent linker, bucket resolver,
        // visibility.
        tree.addFilter(sessionDecorator);
        tree.addFilter(responsive);
        tree.addFilter(parentLinker);
        tree.addFilter(variants);
        tree.addFilter(visibleOnly);

        // The cross-links between filters and visitors are wired before root.accept, which must
        // come last for them to be in place during the walk.
        BucketResolver.setParents(variants, parentLinker);
        BucketResolver.setSession(variants, sessionDecorator);
        BucketResolver.setForced(variants, responsive);
        ParentLinker.setTree(parentLinker, tree);

        RuleEvaluator.setSession(evaluator, sessionDecorator);
        RuleEvaluator.setForced(evaluator, responsive);
        RuleEvaluator.setBuckets(evaluator, variants);
        BucketRecorder.setBuckets(origin, variants);

        ApiRuleVisitor.setVisible(rules, visibleOnly);
        ApiRuleVisitor.setBuckets(rules, variants);
        root.accept(tree);
    }

    private static void buildOptions(
            final ExperimentConfig root,
            Map<String, VariableSetting> tracks,
            Map<String, Long> rollouts,
            List<ConfigGroup> groups,
            final ClientState session,
            ConfigContext config)
    {

        // Fills tracks, rollouts and groups from the config, using the session and visibility
        // filters installed on the traversal below.
        final OptionCollector visitor = new OptionCollector(tracks,
            rollouts,
            groups,
            config);
        final OptionFilter visible = new OptionFilter();
        OptionCollector.setVisible(visitor, visible);
        final SessionFilter sessionResolver = new SessionFilter(session);
        OptionCollector.setSession(visitor, sessionResolver);

        root.accept(new OptionTraversal(visitor)
            .addFilter(sessionResolver)
            .addFilter(visible));
    }

    /**
     * Whether the new record has to be applied instead of only being stored.
     */
    private static boolean shouldReplace(
        StateRecord old,
        StateRecord snapshot
    )
    {

        // Returns true when there is no old record, the new type is higher, the old config is not
        // an ExperimentConfig, or the user id or app id differs. An old type 3 against a new type
        // 3 for the same user and app gives false, so the record is only stored.
        if (old == null)
            return true;

        if (snapshot.getConfig().getType() > old.getConfig().getType())
            return true;

        if (!(old.getConfig() instanceof ExperimentConfig))
            return true;

        if (!snapshot.getUserId().equals(old.getUserId()))
            return true;

        if (!snapshot.getAppId().equals(old.getAppId()))
            return true;

        return false;
    }

    public synchronized void addListener(ChangeListener listener) {
        // Synchronized as well, although the list is copy-on-write.
        listeners.add(listener);
    }

    /**
     * Hands the metrics to the thread pool and notifies the bridge.
     */
    private synchronized void publishState(ExperimentState metrics) {
        // PublishTask runs on the thread pool, then the bridge gets a message with no arguments
        // and the current checksum.
        config.getRuntime().execute(ExecutorHolder.threadPool, new PublishTask(this, metrics));
        bridge.send(
            strings[1],
            getChecksum(),
            new Object[0]
        );
    }

    private synchronized void scheduleRefresh() {
        // Queues a RefreshTask on the same thread pool.
        config.getRuntime().execute(ExecutorHolder.threadPool, new RefreshTask(this));
    }

    private synchronized void notifyChange(ExperimentSnapshot oldState, ExperimentSnapshot newState, ChangeType changeType) {
        // Listeners run on the thread pool, so the caller returns without waiting for them.
        config.getRuntime().execute(ExecutorHolder.threadPool, new ChangeNotification(this, oldState, newState, changeType));
    }

    /** Whether the cached state is the active one. */
    final synchronized boolean isCachedMode()
    {
        // Identity comparison: true only while the cached store, a different object from the
        // primary one, is active.
        return activeState != primaryState;
    }

    public synchronized StateRecord getActiveSnapshot()
    {
        return activeState.getRecord();
    }

    /** Gets the keys we are publishing. */
    public synchronized Set<Long> getKeys()
    {
        // Returns an empty set instead of null when there is no snapshot.
        return currentConfig != null
            ? currentConfig.getExperimentIds()
            : Collections.<Long>emptySet();
    }

    /** Gets the current snapshot. May be null. */
    public synchronized ExperimentSnapshot getConfig()
    {
        return currentConfig;
    }

    /**
     * Package-level static entry point to the private applyIfNewer; the raw Set is passed on
     * unchecked.
     */
    static void applyIfNewer(ConfigSyncManager manager, VersionedConfig ref, ExperimentState metrics, StateRecord record, Set visibilityMetrics, ClientState session)
    {
        manager.applyIfNewer(ref, metrics, record, visibilityMetrics, session);
    }

    /**
     * Package-level static entry point to the private createTask.
     */
    static Describable createSyncedTask(VersionedConfig ref, FrozenList dispatchers, Describable callback)
    {
        return createTask(ref, dispatchers, callback);
    }

    /**
     * Package-level static entry point to the private processUpdate; the raw Set is passed on as
     * the goals.
     */
    static void processUpdate(ConfigSyncManager manager, ExperimentConfig root, ExperimentState metrics, StateRecord record, Set goals, ClientState session)
    {
        manager.processUpdate(root, metrics, record, goals, session);
    }
}
