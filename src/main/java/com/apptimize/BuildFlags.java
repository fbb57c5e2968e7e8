package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the settings a variant carries (a variable value, or a group of visual changes), each with its own
 * targeting and visibility rules. Also holds opaque flags (always false) that only guard dead branches.
 */
abstract class BuildFlags implements ActionVisitor, ItemSource {
    static boolean flag;
    static boolean breakAfterFirst;

    private final TargetingRule2 targeting;
    private final SettingsBlock visibility;

    /** A variable name as log messages show it: quoted. */
    static String displayName(String name) {
        return JSONObject.quote(name);
    }

    /** The full name of an SDK-defined variable: its kind's prefix, the optional scope, then the name. */
    static String qualifiedName(String prefix, String scope, String name) {
        return prefix + (scope == null ? "" : scope) + name;
    }

    protected BuildFlags(TargetingRule2 targeting, SettingsBlock visibility) {
        this.targeting = targeting;
        this.visibility = visibility;
    }

    TargetingRule2 getTargeting() {
        return targeting;
    }

    SettingsBlock getVisibility() {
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
    public boolean accept(RuleTarget target) {
        return target.visit(this);
    }

    @Override
    public List<ActionVisitor> getChildren() {
        return Collections.emptyList();
    }

    /** Writes this setting so that {@link VariantDecoder#decode} reads it back. */
    abstract JSONObject toJson() throws JSONException;
}
