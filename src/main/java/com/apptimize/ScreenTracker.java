/*
 * Tracks per-screen state for activities, fragments and other hooked objects. For each it keeps a
 * lazily created view helper and property list in separate stores. The constructor wires the
 * registries, listeners and session tracker and registers the property modules. Activity resumes
 * dispatch an ActivityResumeListener, and appearing or disappearing screens apply or remove their
 * property lists on the experiment manager. The store lookups call executor.checkRunning() before
 * touching the maps. Config JSON becomes groups whose styles are applied only after the image
 * loader finishes loading them.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the view helpers and property lists of activities, fragments and other hooked objects,
 * and attaches or detaches their properties as they appear and disappear.
 */
public class ScreenTracker {
    /**
     * Tag used for debug messaging.
     */
    static final String logTag = ScreenTracker.class.getSimpleName();

    /**
     * Map tracking of {@link android.app.Activity} instances that have already been seen.
     */
    private final ViewStore<Activity> activityViews;

    /**
     * Map tracking of other hooked objects that have already been seen.
     */
    final ViewStore<Object> objectViews;

    /**
     * Map of fragment instances and their helpers.
     */
    ViewStore<ValueHolder> fragmentViews;

    /**
     * Map of objects to whether the activity they were recorded with passes the activity filter.
     */
    final Map<Object, Boolean> viewVisibility;

    /**
     * Registry the property modules register into.
     */
    private PropertyRegistry registry;

    /**
     * Interface to the async task management model.
     */
    final ActivityDispatcher executor;

    /**
     * Injected dependency.
     */
    final SessionTracker sessionTracker;

    /**
     * Built from the executor and components and given a ViewAttachListener for this tracker; it
     * is only referenced in the constructor.
     */
    private ListenerList listenerRegistry;

    /**
     * Created in the constructor, set as the registry's listener, and passed to every helper
     * factory call below.
     */
    final ViewTreeManager config;

    /**
     * Injected dependency.
     */
    final ExperimentManager sink;

    /**
     * Injected dependency.
     */
    ImageLoader resourceProvider;

    /**
     * Starts empty from NodeSet.create(); helpers are created against it, bound to it when layout
     * listeners attach, and its index is captured when config styles are loaded.
     */
    NodeSet ruleTree;

    private final EventHub eventHub;
    /**
     * When false, isActivityEnabled returns true for every activity without consulting
     * AppEnvironment.
     */
    final boolean filtersActivities;
    public static boolean enabled;

    /**
     * Indexed constants: 0, 1 and 2 are the component lookup names for fragments, objects and
     * activities, 4 and 5 are the keys applyConfig reads, and 3 is its log message.
     */
    private static final String[] lookupStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * Registers the property modules in a fixed order; only the text, log-category and resource
     * modules receive the image loader or its Resources.
     */
    private static void initModules(PropertyRegistry registry, ImageLoader imageLoader) {
        Resources resources = imageLoader.getResources();
        TextViewBindings.register(registry, resources);
        LogCategory.register(registry, resources, imageLoader);
        SearchViewHelper.register(registry);
        ScrollViewHooks.register(registry);
        BasicViewBindings.register(registry);
        ListViewRegistrar.register(registry);
        WidgetBindings.register(registry);
        LayoutBindings.register(registry);
        ProgressBarBindings.registerProgressBarBindings(registry);
        ContainerBindings.register(registry);
        ControlBindings.register(registry);
        ResourceBindings.register(registry, imageLoader);
    }

    public ScreenTracker(ClassLoader classLoader, ActivityCallbacks callbacks, EventReportingClient client, ConfigContext components, ExperimentManager manager, ActivityDispatcher dispatcher, ImageLoader imageLoader, boolean filterActivities) {
        // The static enabled flag is sampled once here and used only at the end of the
        // constructor.
        boolean trace = enabled;
        this.activityViews = new ViewStore<>(true);
        this.objectViews = new ViewStore<>(true);
        this.fragmentViews = new ViewStore<>(false);
        // Weak keys let entries vanish once a recorded view object is no longer strongly
        // referenced elsewhere.
        this.viewVisibility = new WeakHashMap<>();
        this.ruleTree = NodeSet.create();
        this.executor = dispatcher;
        this.resourceProvider = imageLoader;
        this.sink = manager;
        this.listenerRegistry = new ListenerList(executor, components);
        this.listenerRegistry.addListener(new ViewAttachListener(this));
        this.registry = new PropertyRegistry();
        this.eventHub = new EventHub(this);
        this.config = new ViewTreeManager(classLoader, registry, executor, eventHub, components);
        this.filtersActivities = filterActivities;
        // The registry listener is set before initModules runs, so every module registration
        // happens with config already installed.
        registry.setListener(config);
        initModules(registry, imageLoader);
        sessionTracker = new SessionTracker(this, client, components.eventDispatcher(), executor);

        if (callbacks != null) {
            callbacks.addListener(new ActivityEventListener(this));
        }

        if (client != null) {
            client.setHandler(new ClientEventListener(this));
        }

        // The image loader gets the session tracker only after it has been constructed on the line
        // above.
        imageLoader.setSessionTracker(sessionTracker);
        // When the manager already holds a config, changes are loaded immediately without forcing;
        // later configs arrive through ConfigChangeListener.
        if (manager.getCurrentConfig() != null) {
            postUpdate(false);
        }

        manager.addListener(new ConfigChangeListener(this));

        // The bootstrap activity listener and the hooked-view listener are added only when the
        // bootstrap is active.
        if (ApptimizeBootstrap.isActive()) {
            if (callbacks != null) {
                callbacks.addListener(new BootstrapActivityListener(this));
            }

            config.getNotifier().addListener(new HookedViewListener(this));
        }

        if (trace) {
            Describable.active = !Describable.active;
        }
    }

    /**
     * Runs LoadChangesTask synchronously on the dispatcher; refresh passes true to force a reload,
     * while the constructor passes false.
     */
    void postUpdate(boolean forceLoad) {
        executor.runSync(new LoadChangesTask(this, forceLoad));
    }

    /**
     * Returns an empty array for an activity that fails the filter; otherwise the activity
     * helper's JSON comes first, followed by the fragment helpers' JSON.
     */
    public JSONArray buildActivityJson(Activity context) throws JSONException {
        boolean trace = enabled;
        executor.checkActivity(context);
        executor.checkRunning();
        JSONArray array = new JSONArray();

        if (isActivityEnabled(context)) {
            array.put(getActivityHelper(context).toJson());

            for (ActivityViewHelper h : fragmentViews.getHelpers()) {
                array.put(h.toJson());
                if (trace) {
                    break;
                }
            }
        }

        return array;
    }

    /**
     * Create-once cache: the first call builds a helper from the activity, rule tree and config
     * and stores it, and later calls return that same instance.
     */
    final ActivityViewHelper getActivityHelper(Activity a) {
        executor.checkActivity(a);
        executor.checkRunning();
        ActivityViewHelper h = activityViews.getHelper(a);
        if (h != null)
            return h;

        h = ActivityViewHelper.createForActivity(a, ruleTree, config);
        activityViews.putHelper(a, h);
        return h;
    }

    /**
     * Same caching as for activities but keyed by the fragment holder, and without the activity
     * check.
     */
    ActivityViewHelper getFragmentHelper(Activity context, ValueHolder fragment, View view) {
        executor.checkRunning();
        ActivityViewHelper h = fragmentViews.getHelper(fragment);
        if (h != null)
            return h;

        h = ActivityViewHelper.createForFragment(fragment, context, view, ruleTree, config);
        fragmentViews.putHelper(fragment, h);
        return h;
    }

    /**
     * Keyed by the hooked object itself; rootView and index matter only on the first call, which
     * creates the helper.
     */
    ActivityViewHelper getObjectHelper(Object view, View rootView, Integer index) {
        executor.checkRunning();
        ActivityViewHelper h = objectViews.getHelper(view);
        if (h != null) {
            return h;
        }
        else {
            h = ActivityViewHelper.createForObject(view, rootView, index, ruleTree, config);
            objectViews.putHelper(view, h);
            return h;
        }
    }

    /**
     * Returns the property list tracked for a single {@link Activity} instance, creating it on
     * first use.
     *
     * @param activity {@link Activity} instance whose properties are wanted.
     * @return List of properties associated with the {@link Activity} instance.
     */
    final List<VariantAttributes> getActivityViews(Activity activity) {
        executor.checkActivity(activity);
        executor.checkRunning();
        List<VariantAttributes> l = activityViews.getProperties(activity);
        if (l != null)
            return l;

        // The component is looked up by the activity's runtime class and wrapped in a
        // ComponentList2 that holds this tracker.
        l = new ComponentList2(this, ComponentFactory.getComponent(lookupStrings[2], activity.getClass(), null));
        activityViews.putProperties(activity, l);
        return l;
    }

    List<VariantAttributes> getFragmentViews(Activity context, ValueHolder fragment) {
        executor.checkRunning();
        List<VariantAttributes> h = fragmentViews.getProperties(fragment);
        if (h != null)
            return h;

        // The lookup uses both the fragment value's class and the hosting activity's class, so the
        // same fragment class under two activities can resolve differently.
        h = new RootComponentList(this,
                ComponentFactory.getComponent(lookupStrings[0], fragment.getValue().getClass(), context.getClass()));
        fragmentViews.putProperties(fragment, h);
        return h;
    }

    List<VariantAttributes> getObjectViews(Object viewObject, Integer index) {
        executor.checkRunning();

        List<VariantAttributes> listOfProps = objectViews.getProperties(viewObject);
        if (listOfProps != null) {
            return listOfProps;
        }
        else {
            // Uses the cached lookup with the view index, unlike the activity and fragment paths.
            listOfProps = new ComponentList(this,
                    ComponentFactory.getComponentCached(lookupStrings[1], viewObject.getClass(), null, index));
            objectViews.putProperties(viewObject, listOfProps);
            return listOfProps;
        }
    }

    /**
     * Unwraps each stored fragment holder into the fragment value it carries.
     */
    public List<Object> getFragmentObjects() {
        boolean trace = enabled;
        List<Object> result = new ArrayList<>();
        for (ValueHolder fragment : fragmentViews.getKeys()) {
            result.add(fragment.getValue());
            if (trace) {
                break;
            }
        }

        return result;
    }

    /**
     * Collected in a fixed order: activity helpers, then fragment helpers, then object helpers.
     */
    final List<ActivityViewHelper> getAllHelpers() {
        List<ActivityViewHelper> helpers = new ArrayList<>();
        helpers.addAll(activityViews.getHelpers());
        helpers.addAll(fragmentViews.getHelpers());
        helpers.addAll(objectViews.getHelpers());
        return helpers;
    }

    /**
     * Must be called on the dispatcher's thread; scheduleRefresh posts a ScreenRefreshTask to run
     * later instead.
     */
    final void refresh() {
        executor.checkThread();
        postUpdate(true);
    }

    final void scheduleRefresh() {
        executor.postLater(new ScreenRefreshTask(this));
    }

    void applyConfig(Activity context, JSONObject json) {
        executor.checkActivity(context);
        executor.checkRunning();
        // optString does not throw on a missing key, so session state is set even when the rest of
        // the JSON is incomplete.
        sessionTracker.setState(json.optString(lookupStrings[4]));

        try {
            List<ConfigGroup> groups = ConfigGroup.listFromJson(json.getJSONArray(lookupStrings[5]));
            // The rule tree index is captured now, when loading starts, and handed to
            // ApplyStylesTask.
            resourceProvider.load(groups, new ApplyStylesTask(this, ruleTree.getIndex(), groups));
        }
        catch (JSONException e) {
            // A missing or malformed groups array is logged and skipped; the session is still
            // flushed below.
            ApptimizeLog.infoForced(logTag, lookupStrings[3], e);
        }

        sessionTracker.flush();
    }

    void handleSessionJson(JSONObject json) {
        sessionTracker.handleJson(json);
    }

    /**
     * Each call registers a new global-layout listener and a new scroll listener on the view's
     * observer.
     */
    void attachLayoutListeners(ActivityViewHelper rootHelper, View view) {
        executor.checkRunning();

        ViewTreeObserver observer = view.getViewTreeObserver();

        if (observer != null) {
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        // A null helper, as passed for untracked activities, skips binding to the rule tree; the
        // session is flushed either way.
        if (rootHelper != null) {
            rootHelper.bind(ruleTree);
        }

        sessionTracker.flush();
    }

    final void flushSession() {
        sessionTracker.flush();
    }

    void registerActivity(Activity a) {
        // The activity is attached to the dispatcher before the resume listener is dispatched
        // against it.
        executor.attach(a);
        executor.dispatch(new ActivityResumeListener(this));
    }

    final void detachActivityViews(Activity a) {
        // Only a property list created earlier is removed; for an activity never seen, nothing
        // happens.
        List<VariantAttributes> props = activityViews.getProperties(a);
        if (props != null)
            sink.removeProperties(props);
    }

    final void unregisterActivity(Activity a) {
        executor.detach(a);
    }

    void recordActivity(Object view, Activity a) {
        // Stores the activity's filter result under the view object in the weak map.
        viewVisibility.put(view, isActivityEnabled(a));
    }

    void attachObject(Object view) {
        List<VariantAttributes> props = objectViews.getProperties(view);
        if (props != null)
            sink.applyProperties(props);
    }

    final void onViewAdded(final Object hookInstance, final View rootView, final Integer viewIndex) {
        // Work for a newly added view is deferred to a ViewAddedTask rather than done on the
        // calling path.
        executor.postLater(new ViewAddedTask(this, hookInstance, rootView, viewIndex));
    }

    void detachObject(Object obj) {
        List<VariantAttributes> props = objectViews.getProperties(obj);
        if (props != null) {
            sink.removeProperties(props);
        }
    }

    void attachFragmentView(ValueHolder fragment, View view) {
        executor.dispatch(new FragmentViewTask(this, fragment, view));
    }

    void detachFragment(ValueHolder fragment) {
        // Properties are removed at once; the FragmentRemovalTask that follows is only posted to
        // run later.
        List<VariantAttributes> props = fragmentViews.getProperties(fragment);
        if (props != null) {
            sink.removeProperties(props);
        }

        executor.post(new FragmentRemovalTask(this, fragment));
    }

    boolean isActivityEnabled(Activity a) {
        // With filtering on, only activities AppEnvironment reports as explicitly enabled pass.
        return !filtersActivities || AppEnvironment.isExplicitlyEnabled(a);
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys picked by its position modulo 5, so position 5
        // reuses the key of position 0. The result is interned so equal constants share one
        // instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
