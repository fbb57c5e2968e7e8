/*
 * Converts between org.json trees and plain Java collections. unwrap turns JSONArray into List and
 * JSONObject into Map, recursing through toList and toMap. It also widens Integer to Long and
 * turns JSONObject.NULL into null. In the other direction, toJsonObject and toJsonArray rebuild
 * JSON through wrap, and jsonEquals unwraps both sides before handing them to JsonMapConverter.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Message for the NullPointerException thrown when a map given to toJsonObject has a null key.
     */
    private static final String nullKeyMessage = decode("");

    // XOR-decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * For example, the array [1, {"a": null}] becomes a List holding 1L and a Map {a=null}. Long,
     * Double, String and Boolean values come back unchanged.
     */
    public static Object unwrap(Object obj) throws JSONException {
        if (obj instanceof JSONArray) {
            return toList((JSONArray) obj);
        } else if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        }
        else if (obj instanceof Integer)
        {
            // Integers are widened to Long.
            return (long)(int)obj;
        }
        else if (JSONObject.NULL.equals(obj))
        {
            return null;
        }
        return obj;
    }

    public static List<Object> toList(JSONArray json) throws JSONException {
        final boolean strict = Flags.strict;
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            entries.add(unwrap(json.get(i)));
            if (strict) {
                break;
            }
        }
        return entries;
    }

    public static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        final boolean strict = Flags.strict;
        Map<Object, Object> entries = new HashMap<>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            if (key != null || strict) {
                if (json.get(key) != null || strict) {
                    // JSONObject.NULL passes the null check here, so a JSON null value is kept as
                    // a key mapped to null.
                    entries.put(key, unwrap(json.get(key)));
                    if (strict) {
                        break;
                    }
                }
            }
        }
        return entries;
    }

    public static Map<String, Object> toStringMap(JSONObject json) throws JSONException
    {
        return toTypedMap(json, Object.class);
    }

    /**
     * Values that are not instances of type are dropped, and kept values are not unwrapped. For
     * example, {"a":1,"b":"x"} with String.class gives {b="x"}, and with Object.class every value
     * is kept as the raw JSON value.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject json, Class<T> type) throws JSONException
    {
        final boolean strict = Flags.strict;
        HashMap<String, T> entries = new HashMap<>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Object value = json.get(key);
            if (type.isInstance(value))
            {
                entries.put(key, type.cast(value));
            }
            if (strict) {
                break;
            }
        }

        return entries;
    }

    public static <T> Map<String, T> toTypedMapOrEmpty(String key, JSONObject json, Class<T> type) throws JSONException
    {
        if (json.has(key))
        {
            // getJSONObject throws JSONException if the value under key is not a JSON object.
            JSONObject value = json.getJSONObject(key);
            return toTypedMap(value, type);
        }
        else
        {
            // When key is absent, the caller gets a new mutable empty map.
            return new HashMap<String,T>();
        }
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        final boolean strict = Flags.strict;
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The cast throws ClassCastException for any key that is not a String.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            result.put(key, wrap(entry.getValue()));
            if (strict) {
                break;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> objs) throws JSONException {
        final boolean strict = Flags.strict;
        JSONArray result = new JSONArray();
        for (Object obj : objs) {
            result.put(wrap(obj));
            if (strict) {
                break;
            }
        }
        return result;
    }

    /**
     * Only a Collection or a Map is converted; arrays, null and scalars pass through unchanged.
     */
    private static Object wrap(Object obj) throws JSONException {
        if (obj instanceof Collection) {
            return toJsonArray((Collection<Object>) obj);
        } else if (obj instanceof Map<?, ?>) {
            return toJsonObject((Map<?, ?>) obj);
        }
        return obj;
    }

    public static boolean jsonEquals(Object o1, Object o2) throws JSONException {
        // Unwrapping first lets a JSONObject and an equivalent Map be compared as the same kind of
        // value.
        Object m1 = unwrap(o1);
        Object m2 = unwrap(o2);
        return JsonMapConverter.areEqual(m1, m2);
    }
}
