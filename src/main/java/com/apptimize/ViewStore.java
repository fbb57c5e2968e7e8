package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The view helpers and tag paths of the screens of one kind (activities, fragments or hooked objects), keyed by the screen object, weakly if asked.
 */
class ViewStore<K> {
    private final Map<K, ActivityViewHelper> helpers;
    private final Map<K, List<VariantAttributes>> properties;

    /**
     * Weak maps drop a screen's entries once nothing else holds the screen object; strong maps
     * keep them until remove.
     */
    ViewStore(boolean weak) {
        if (weak) {
            helpers = new WeakHashMap<K, ActivityViewHelper>();
            properties = new WeakHashMap<K, List<VariantAttributes>>();
        } else {
            helpers = new HashMap<K, ActivityViewHelper>();
            properties = new HashMap<K, List<VariantAttributes>>();
        }
    }

    synchronized ActivityViewHelper getHelper(K key) {
        return helpers.get(key);
    }

    synchronized void putHelper(K key, ActivityViewHelper helper) {
        helpers.put(key, helper);
    }

    synchronized List<VariantAttributes> getProperties(K key) {
        return properties.get(key);
    }

    synchronized void putProperties(K key, List<VariantAttributes> list) {
        properties.put(key, list);
    }

    synchronized Collection<ActivityViewHelper> getHelpers() {
        // A copy, so callers can iterate while other threads change the store.
        return new ArrayList<ActivityViewHelper>(helpers.values());
    }

    synchronized Set<K> getKeys() {
        // Union of both maps' keys with no duplicates: helper keys first, then keys that have only
        // properties.
        Set<K> keys = new LinkedHashSet<K>(helpers.keySet());
        keys.addAll(properties.keySet());
        return keys;
    }

    /** Forgets the helper and the tag path of a screen. */
    synchronized void remove(K key) {
        // Removing a key that is absent does nothing.
        helpers.remove(key);
        properties.remove(key);
    }
}
