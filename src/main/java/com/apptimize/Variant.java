/*
 * Holds one experiment variant in final fields and converts it to and from the positional field
 * array that JsonFields reads and writes. fromJson builds the targeting and visibility rules with
 * the given ConfigContext and decodes each setting through SettingDecoder. toJson passes back the
 * same eleven values in the order fromJson reads positions 0 to 10, so the two must change
 * together. As a ConfigNode it lets a visitor see it and offers its settings as children; as an
 * ItemSource it hands out its targeting rules and its visibility rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of an experiment (also called a test variant): its ids, names, start time, cycle and index, the
 * settings it applies, and its targeting and visibility rules.
 */
class Variant implements ConfigNode, ItemSource {
    private final TargetingRules targeting;
    private final VisibilityRules visibility;
    private final long id;
    private final Long experimentId;
    private final String experimentName;
    private final String testType;
    private final String variantName;
    private final List<VariantSetting> settings;
    private final Long startTime;
    private final long cycle;
    private final int variantIndex;

    Variant(TargetingRules targeting, VisibilityRules visibility, long id, Long experimentId, String experimentName,
            String testType, String variantName, List<VariantSetting> settings, Long startTime, long cycle,
            int variantIndex) {
        this.targeting = targeting;
        this.visibility = visibility;
        this.id = id;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.testType = testType;
        this.variantName = variantName;
        // The list is copied before it is wrapped, so later changes to the caller's list cannot
        // reach this variant, and getSettings hands out a read-only list.
        this.settings = Collections.unmodifiableList(new ArrayList<VariantSetting>(settings));
        this.startTime = startTime;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
    }

    static Variant fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        List<VariantSetting> settings = new ArrayList<VariantSetting>();
        // Position 7 holds the settings array. Its elements are decoded in order, and any element
        // that fails to decode aborts the whole variant with that exception.
        JSONArray jsonSettings = fields.getJSONArray(7);
        for (int i = 0; i < jsonSettings.length(); i++) {
            settings.add(SettingDecoder.decode(jsonSettings.getJSONObject(i), context));
        }
        // Positions 2, 9 and 10 (id, cycle, index) are read with get and throw when missing.
        // Positions 3 to 6 and 8 go through the JsonFields opt helpers into the optional
        // experiment id, names, test type and start time.
        return new Variant(TargetingRules.fromJson(fields.getJSONObject(0), context),
                VisibilityRules.fromJson(fields.getJSONObject(1), context),
                fields.getLong(2), JsonFields.optLong(fields, 3), JsonFields.optString(fields, 4),
                JsonFields.optString(fields, 5), JsonFields.optString(fields, 6), settings,
                JsonFields.optLong(fields, 8), fields.getLong(9), fields.getInt(10));
    }

    JSONObject toJson() throws JSONException {
        JSONObject targetingJson = new JSONObject();
        targeting.writeTo(targetingJson);
        JSONObject visibilityJson = new JSONObject();
        visibility.writeTo(visibilityJson);
        JSONArray jsonSettings = new JSONArray();
        for (VariantSetting setting : settings) {
            jsonSettings.put(setting.toJson());
        }
        // The argument order must match the positions fromJson reads, or a saved variant reloads
        // with its fields shifted.
        return JsonFields.write(targetingJson, visibilityJson, id, experimentId, experimentName, testType,
                variantName, jsonSettings, startTime, cycle, variantIndex);
    }

    /** The id by which the user is enrolled in this variant. */
    long getId() {
        return id;
    }

    Long getExperimentId() {
        return experimentId;
    }

    /** The experiment's name, which event rules use to name the experiment. */
    String getKey() {
        return experimentName;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getTestType() {
        return testType;
    }

    String getVariantName() {
        return variantName;
    }

    List<VariantSetting> getSettings() {
        return settings;
    }

    Long getStartTime() {
        return startTime;
    }

    long getCycle() {
        return cycle;
    }

    int getVariantIndex() {
        return variantIndex;
    }

    @Override
    public List<TargetingRule> getItems() {
        return targeting.getRules();
    }

    @Override
    public List<TargetingRule> getVisibleItems() {
        return visibility.getRules();
    }

    @Override
    public boolean accept(NodeVisitor target) {
        return target.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A walk goes one level down into the settings, since VariantSetting reports no children
        // of its own.
        return Collections.<ConfigNode>unmodifiableList(settings);
    }
}
