/*
 * Holds one experiment parsed from the config, with its variants as child nodes and its targeting
 * and visibility rules exposed as item lists. fromJson and toJson use the same six positions: id,
 * name, chosen variant id, variants, targeting and visibility. A NodeVisitor reaches the
 * experiment through accept and its variants through getChildren.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment of the config: its id, name, its variants, the variant chosen for it (if any), and its
 * targeting and visibility rules.
 */
class Experiment implements ConfigNode, ItemSource {
    private final long id;
    private final String name;
    private final Long variantId;
    private final List<Variant> variants;
    private final TargetingRules targeting;
    private final VisibilityRules visibility;

    Experiment(long id, String name, Long variantId, List<Variant> variants, TargetingRules targeting,
               VisibilityRules visibility) {
        this.id = id;
        this.name = name;
        this.variantId = variantId;
        // The variants are copied and made read-only, so getVariants and getChildren can return
        // the same list directly.
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>(variants));
        this.targeting = targeting;
        this.visibility = visibility;
    }

    static Experiment fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        List<Variant> variants = new ArrayList<Variant>();
        JSONArray jsonVariants = fields.getJSONArray(3);
        for (int i = 0; i < jsonVariants.length(); i++) {
            variants.add(Variant.fromJson(jsonVariants.getJSONObject(i), context));
        }
        // The id and the variants array are required. The name and the chosen variant id are
        // optional, so variantId may be null.
        return new Experiment(fields.getLong(0), JsonFields.optString(fields, 1), JsonFields.optLong(fields, 2),
                variants, TargetingRules.fromJson(fields.getJSONObject(4), context),
                VisibilityRules.fromJson(fields.getJSONObject(5), context));
    }

    JSONObject toJson() throws JSONException {
        JSONArray jsonVariants = new JSONArray();
        for (Variant variant : variants) {
            jsonVariants.put(variant.toJson());
        }
        JSONObject targetingJson = new JSONObject();
        // Each rule set writes itself into a fresh object, which then fills position 4 or 5.
        targeting.writeTo(targetingJson);
        JSONObject visibilityJson = new JSONObject();
        visibility.writeTo(visibilityJson);
        return JsonFields.write(id, name, variantId, jsonVariants, targetingJson, visibilityJson);
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /** The id of the variant chosen for this experiment, or null if none is. */
    Long getVariantId() {
        return variantId;
    }

    List<Variant> getVariants() {
        return variants;
    }

    @Override
    public List<TargetingRule> getItems() {
        // For ItemSource, the items are the targeting rules and the visible items are the
        // visibility rules.
        return targeting.getRules();
    }

    @Override
    public List<TargetingRule> getVisibleItems() {
        return visibility.getRules();
    }

    @Override
    public boolean accept(NodeVisitor target) {
        // The visitor's overload for Experiment runs, and its result is passed back unchanged.
        return target.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return Collections.<ConfigNode>unmodifiableList(variants);
    }
}
