package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view-edit hub: makes and keeps one view-tree node per tracked view, hands the nodes the property registry, the activity dispatcher and the event hub, and hooks the view methods that change the tree.
 */
class ViewTreeManager {
    static boolean debugMode;
    static boolean enableHotPath;
    static boolean extendedHooks;

    private final ClassLoader classLoader;
    private final PropertyRegistry propertyRegistry;
    private final ActivityDispatcher activityDispatcher;
    private final EventHub eventHub;
    private final ConfigContext components;
    private final ListenerList notifier;
    /**
     * Weak keys: a view that nothing else holds is dropped together with its node.
     */
    private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();

    ViewTreeManager(ClassLoader classLoader, PropertyRegistry propertyRegistry, ActivityDispatcher activityDispatcher,
                      EventHub eventHub, ConfigContext components) {
        this.classLoader = classLoader;
        this.propertyRegistry = propertyRegistry;
        this.activityDispatcher = activityDispatcher;
        this.eventHub = eventHub;
        this.components = components;
        // The notifier needs the dispatcher and components, so it is built after them.
        this.notifier = new ListenerList(activityDispatcher, components);
        // Made after every field is set, since these objects are handed this manager.
        new ViewGroupHook(this);
        new ViewTracker(this);
    }

    PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    ActivityDispatcher getActivityDispatcher() {
        return activityDispatcher;
    }

    EventHub getEventHub() {
        return eventHub;
    }

    /** Tells its listeners when a hooked object's view is bound or unbound. */
    ListenerList getNotifier() {
        return notifier;
    }

    /** Whether a view belongs in the mirrored tree: any view but the SDK's own. */
    boolean accepts(View view) {
        // A package-name prefix test, so SDK classes in subpackages are also refused, as is a null
        // view.
        return view != null && !view.getClass().getName().startsWith(ViewTreeManager.class.getPackage().getName());
    }

    /**
     * The node of a view under the given owner. A view keeps its node: a known view is re-attached
     * and its children collected again; a new one gets a node (adapter views their own kind), which
     * then matches its rules and collects its children.
     */
    synchronized ViewNode createNode(View view, MirroredNode owner, Integer index) {
        ViewNode node = nodes.get(view);
        if (node != null) {
            node.attachChild(owner, index);
            node.onCreate();
            return node;
        }

        // Adapter views get a ViewChildCollector; every other view gets a ViewTreeNode.
        if (view instanceof AdapterView) {
            node = new ViewChildCollector(view, owner, index, this);
        } else {
            node = new ViewTreeNode(view, owner, index, this);
        }
        // Stored before onStart, so a nested createNode for the same view during onStart finds
        // this node instead of making a second one.
        nodes.put(view, node);
        node.onStart();
        return node;
    }

    /** The node of a view, or null if the view is not in a mirrored tree. */
    synchronized ViewNode findNode(View view) {
        return nodes.get(view);
    }
}
