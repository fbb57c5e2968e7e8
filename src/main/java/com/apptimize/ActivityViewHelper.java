/*
 * The three factories each build a one-entry tag path from a component made for the screen's
 * class, then match the rules against it at construction. bind matches the rules again and
 * rebuilds the root ViewNode from the weakly held root view through ViewTreeManager. toJson,
 * collectBindings and refreshIfChanged hand off to that root node, and skip it while it is still
 * null because no bind has yet found a live view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of one screen's mirrored view tree (an activity, a fragment or a hooked object's view): the screen's tag path, the rules that match it, and the node of its root view.
 */
class ActivityViewHelper implements MirroredNode {
    /**
     * Indices 0 to 2 pick the component kind for an activity, a fragment and an object. Indices 3
     * and 4 name the JSON fields for the tag path and the root node.
     */
    private static final String[] KEYS = {"", "", "", "", ""};

    private final List<VariantAttributes> properties;
    private final WeakReference<View> rootRef;
    private final ViewTreeManager config;
    /**
     * False for activities and true for fragments and object views. When it is true, bind calls
     * onDetach on each newly created root node.
     */
    private final boolean ownsRoot;
    private NodeSet result;
    private ViewNode root;

    private ActivityViewHelper(VariantAttributes component, View rootView, NodeSet rules,
                               ViewTreeManager config, boolean ownsRoot) {
        // A singleton list keeps the tag path at exactly one entry, which match relies on when it
        // reads properties.get(0).
        this.properties = Collections.singletonList(component);
        this.rootRef = new WeakReference<View>(rootView);
        this.config = config;
        this.ownsRoot = ownsRoot;
        // Matching here gives getResult a value before the first bind.
        this.result = match(rules);
    }

    static ActivityViewHelper createForActivity(Activity activity, NodeSet rules, ViewTreeManager config) {
        VariantAttributes component = ComponentFactory.getComponent(KEYS[0], activity.getClass(), null);
        return new ActivityViewHelper(component, ViewUtils.getRootView(activity), rules, config, false);
    }

    static ActivityViewHelper createForFragment(ValueHolder fragment, Activity activity, View view, NodeSet rules,
                                                ViewTreeManager config) {
        // Unlike an activity's component, a fragment's component also carries its host activity's
        // class.
        VariantAttributes component = ComponentFactory.getComponent(KEYS[1], fragment.getValue().getClass(), activity.getClass());
        return new ActivityViewHelper(component, view, rules, config, true);
    }

    static ActivityViewHelper createForObject(Object object, View rootView, Integer index, NodeSet rules,
                                              ViewTreeManager config) {
        // Uses the cached lookup, keyed also by index, so the same object and index can reuse a
        // component.
        VariantAttributes component = ComponentFactory.getComponentCached(KEYS[2], object.getClass(), null, index);
        return new ActivityViewHelper(component, rootView, rules, config, true);
    }

    /** The screen's tag path. */
    List<VariantAttributes> getProperties() {
        return properties;
    }

    /**
     * Matches the rules against the screen and brings the mirrored tree of its root view up to date,
     * which applies the matching changes and restores the ones no longer matching.
     */
    void bind(NodeSet rules) {
        result = match(rules);
        View view = rootRef.get();
        // If the view has been collected, the new result is kept but root still holds the node
        // from the last successful bind.
        if (view == null) {
            return;
        }
        // Each bind builds a fresh node for the root view, replacing the whole previous mirrored
        // tree.
        root = config.createNode(view, this, null);
        if (ownsRoot) {
            root.onDetach();
        }
    }

    private NodeSet match(NodeSet rules) {
        // Rules are tested against the sole tag of the path, with a NullValueProvider supplying
        // values.
        return rules.match(properties.get(0), new NullValueProvider());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[3], VariantAttributes.toJsonArray(properties));
        // Before the first successful bind, the JSON carries only the tag path.
        if (root != null) {
            json.put(KEYS[4], root.toJson());
        }
        return json;
    }

    @Override
    public void collectBindings(Set<MirroredNode> set) {
        if (root != null) {
            set.add(root);
            root.collectBindings(set);
        }
    }

    @Override
    public NodeSet getResult() {
        return result;
    }

    @Override
    public List<VariantAttributes> collectRenderers() {
        // Returns a new mutable list, so callers can change it without touching the fixed tag
        // path.
        return new ArrayList<VariantAttributes>(properties);
    }

    @Override
    public void refreshIfChanged(boolean force, Set<MirroredNode> set) {
        if (root != null) {
            root.refreshIfChanged(force, set);
        }
    }
}
