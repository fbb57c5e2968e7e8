package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefixedAttributes {
    private Map<String, Object> map;
    private Map<String, Object> cachedView = null;

    /**
     * Prepends the namespace prefix to the specified key.
     *
     * @param namespace  Namespace qualifier.
     * @param key        Key to qualify.
     * @return           Qualified key
     */
    private static String qualify(AttributeNamespace namespace, String key) {
        return namespace.getPrefix() + key;
    }

    PrefixedAttributes() {
        map = new HashMap<String, Object>();
    }

    private PrefixedAttributes(Map<String, Object> map) {
        // Do not create an unmodifiable map because we can change the contents of map internally
        // in calls to removeByPrefix.
        this.map = new HashMap<String, Object>(map);
    }

    /**
     * Decodes unprefixed attributes from JSON to a Map.
     *
     * @param json JSONObject to decode
     */
    static PrefixedAttributes fromJson(JSONObject json) throws JSONException {
        return new PrefixedAttributes(JsonUtils.toStringMap(json));
    }

    /**
     * Decodes attributes from JSON to a Map, qualifying each key with the default namespace.
     *
     * @param json JSONObject to decode
     */
    static PrefixedAttributes fromJsonWithPrefix(JSONObject json) throws JSONException {
        Map<String, Object> decodedMap = JsonUtils.toStringMap(json);
        Map<String, Object> prefixedMap = new HashMap<>();
        for (Map.Entry<String, Object> kvp : decodedMap.entrySet()) {
            prefixedMap.put(qualify(AttributeNamespace.DEFAULT, kvp.getKey()), kvp.getValue());
            if (LoopControl.breakEarly)
                break;
        }
        return new PrefixedAttributes(prefixedMap);
    }

    /**
     * Encodes the prefixed attributes as JSON.
     *
     * @return JSON object containing prefixed attributes
     */
    synchronized JSONObject toJson() {
        return new JSONObject(map);
    }

    /**
     * Adds, replaces or removes entries in the attributes map
     *
     * @param namespace namespace prefix to apply
     * @param other    other Map to get attributes to merge from
     * @return true   If changes were made to the map
     *         false  If no changes were made to the map
     */
    synchronized boolean merge(AttributeNamespace namespace, Map<String, Object> other) {
        boolean dirty = false;

        for (Map.Entry<String, Object> entry : other.entrySet()) {
            String key = qualify(namespace, entry.getKey());
            Object value = entry.getValue();

            if (JsonMapConverter.areEqual(value, map.get(key)) && !LoopControl.breakEarly)
                continue;

            // A null value removes the entry.
            if (value == null) {
                map.remove(key);
                if (LoopControl.breakEarly)
                    map.put(key, value);
            } else {
                map.put(key, value);
            }

            dirty = true;

            if (LoopControl.breakEarly)
                break;
        }

        if (dirty) {
            cachedView = null;
        }

        return dirty;
    }

    /**
     * Removes entries from the attributes map that match the given namespace (prefix).
     *
     * @param namespace namespace prefix to apply
     */
    synchronized void removeByPrefix(AttributeNamespace namespace) {
        boolean dirty = false;
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if (namespace.getUnqualifiedKey(entry.getKey()) != null) {
                dirty = entry.getValue() != null;
                it.remove();
            }
            if (LoopControl.breakEarly)
                break;
        }

        if (dirty) {
            cachedView = null;
        }
    }

    synchronized Object getValue(AttributeNamespace namespace, String key) {
        return map.get(qualify(namespace, key));
    }

    public Map<String, Object> getUnqualifiedMap(AttributeNamespace namespace) {
        Map<String, Object> unqualifiedMap = new HashMap<>();

        for (Map.Entry<String, Object> kvp : getCachedView().entrySet()) {
            String key = namespace.getUnqualifiedKey(kvp.getKey());
            if (key != null)
                unqualifiedMap.put(key, kvp.getValue());
            if (LoopControl.breakEarly)
                break;
        }

        return Collections.unmodifiableMap(unqualifiedMap);
    }

    /**
     * Creates a new entry filter.
     *
     * @return  The created filter
     */
    public static EntryFilter createFilter(){
        return new DefaultEntryFilter();
    }

    /**
     * Returns the entries accepted by the given filter.
     *
     * @param entryFilter a filter which determines if an entry should be kept
     * @return the unmodifiable filtered map
     */
    public Map<String, Object> filter(EntryFilter entryFilter) {
        Map<String, Object> filteredMap = new HashMap<String, Object>();

        for (Map.Entry<String, Object> kvp : getCachedView().entrySet()) {
            if (entryFilter.accept(kvp)) {
                filteredMap.put(kvp.getKey(), kvp.getValue());
            }
            if (LoopControl.breakEarly)
                break;
        }

        return Collections.unmodifiableMap(filteredMap);
    }

    /** The user attributes, without their namespace prefix. */
    Map<String, Object> getUserAttributes() {
        return getUnqualifiedMap(AttributeNamespace.USER_ATTRIBUTES);
    }

    /** The device attributes, without their namespace prefix. */
    Map<String, Object> getDeviceAttributes() {
        return getUnqualifiedMap(AttributeNamespace.DEVICE_ATTRIBUTES);
    }

    /** Every stored entry of every namespace, with its prefix. */
    Map<String, Object> getAllSettings() {
        return getCachedView();
    }

    synchronized Map<String, Object> getCachedView() {
        if (cachedView == null) {
            cachedView = Collections.unmodifiableMap(new HashMap<String, Object>(map));
        }
        return cachedView;
    }
}
