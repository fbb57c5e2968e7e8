/*
 * A String-typed VariableSetting whose value is stored by the base class, cast back on read, and
 * tagged with kind 0.
 */
package com.apptimize;

/**
 * A String variable value set by a variant.
 */
class StringSetting extends VariableSetting {
    static final int KIND = 0;

    StringSetting(String key, String value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
    }

    @Override
    String getValue() {
        // Throws ClassCastException if the base class holds a value that is not a String.
        return (String) super.getValue();
    }

    @Override
    Class<?> getType() {
        return String.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
