package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the settings a variant carries (a variable value, or a group of visual changes), each with its own
 * targeting and visibility rules. Also holds opaque flags (always false) that only guard dead branches.
 */
abstract class VariantSetting implements ConfigNode, ItemSource {
    static boolean flag;
    static boolean breakAfterFirst;

    private final TargetingRules targeting;
    private final VisibilityRules visibility;

    /** A variable name as log messages show it: quoted. */
    static String displayName(String name) {
        // quote adds the surrounding quotes and escapes special characters.
        return JSONObject.quote(name);
    }

    /** The full name of an SDK-defined variable: its kind's prefix, the optional scope, then the name. */
    static String qualifiedName(String prefix, String scope, String name) {
        // A null scope is left out: prefix p, scope null and name x give px.
        return prefix + (scope == null ? "" : scope) + name;
    }

    protected VariantSetting(TargetingRules targeting, VisibilityRules visibility) {
        this.targeting = targeting;
        this.visibility = visibility;
    }

    TargetingRules getTargeting() {
        return targeting;
    }

    VisibilityRules getVisibility() {
        return visibility;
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
        // A setting is a leaf of the walk.
        return Collections.emptyList();
    }

    /** Writes this setting so that {@link SettingDecoder#decode} reads it back. */
    abstract JSONObject toJson() throws JSONException;
}
