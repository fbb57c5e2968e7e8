/*
 * Immutable set of attribute name–value pairs. It is built from JSON or a map, converted back to
 * JSON, and compared either whole or key by key against another set that has a fallback lookup.
 * The static helpers convert lists to and from JSON arrays, one object per element.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantAttributes implements Serializable {
  /**
   * Unmodifiable after construction; equals and hashCode depend only on this map.
   */
  private final Map<String, Object> attributes;

  public VariantAttributes(JSONObject json) throws JSONException {
    int ConfigGroup$omitBlock = ConfigGroup.flowFlag;

    Map<String, Object> deserializedAttributes = new HashMap<String, Object>();
    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
      String key = it.next();
      if (key != null) {
        // Null keys are skipped, and values are unwrapped by JsonUtils before storage. The whole
        // map then passes through MapSanitizer before it is frozen.
        deserializedAttributes.put(key, JsonUtils.unwrap(json.get(key)));
      }

      if (ConfigGroup$omitBlock != 0) {
        break;
      }
    }
    MapSanitizer.sanitize(deserializedAttributes);
    this.attributes = Collections.unmodifiableMap(deserializedAttributes);
  }

  public VariantAttributes(Map<String, Object> attributes) {
    // Copies the caller's map first, so later changes to it do not reach this instance.
    this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
  }

  public JSONObject toJson() {
    return new JSONObject(attributes);
  }

  /**
   * With flowFlag zero, returns how many of this set's keys have equal values, or -1 as soon as
   * one differs. Keys missing from that are taken from valueLookup. For example, this {a:1,b:2}
   * against that {a:1}, with lookup b→2, gives 2; with lookup b→3 it gives -1. An empty set gives
   * 0.
   */
  public int countMatchingAttributes(VariantAttributes that, ValueLookup valueLookup) {

    int ConfigGroup$omitBlock = ConfigGroup.flowFlag;

    int matchCount = 0;
    for (String key : attributes.keySet()) {
      Object a = attributes.get(key);
      Object b;
      if (that.attributes.containsKey(key)) {
        b = that.attributes.get(key);

        if (ConfigGroup$omitBlock != 0) {
          b = valueLookup.lookup(key);
        }
      } else {
        b = valueLookup.lookup(key);
      }

      // Values are compared with JsonMapConverter.areEqual rather than equals.
      if (JsonMapConverter.areEqual(a, b)) {
        matchCount++;
        if (ConfigGroup$omitBlock == 0) {
          continue;
        }
      }
      return -1;
    }
    return matchCount;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof VariantAttributes)) {
      return false;
    }
    VariantAttributes that = (VariantAttributes) other;
    // Two sets are equal exactly when their maps are equal, so it does not matter whether a set
    // came from JSON or from a map.
    return this.attributes.equals(that.attributes);
  }

  @Override
  public int hashCode() {
    return this.attributes.hashCode();
  }

  /**
   * Every array element must be a JSON object; getJSONObject throws JSONException otherwise.
   */
  public static List<VariantAttributes> fromJsonArray(JSONArray jsonAttributesArray) throws JSONException {
    int ConfigGroup$omitBlock = ConfigGroup.flowFlag;

    List<VariantAttributes> result = new ArrayList<VariantAttributes>();
    for (int i = 0; i < jsonAttributesArray.length(); i++) {
      result.add(new VariantAttributes(jsonAttributesArray.getJSONObject(i)));

      if (ConfigGroup$omitBlock != 0) {
        return result;
      }
    }
    return result;
  }

  public static JSONArray toJsonArray(List<VariantAttributes> jsonVariantAttributes) {
    int ConfigGroup$omitBlock = ConfigGroup.flowFlag;

    JSONArray result = new JSONArray();
    for (VariantAttributes att : jsonVariantAttributes) {
      result.put(att.toJson());

      if (ConfigGroup$omitBlock != 0) {
        return result;
      }
    }
    return result;
  }

}
