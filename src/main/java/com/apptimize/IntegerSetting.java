/*
 * A variable setting whose value is an Integer, marked by kind 1.
 */
package com.apptimize;

/**
 * A Integer variable value set by a variant.
 */
class IntegerSetting extends VariableSetting {
    static final int KIND = 1;

    IntegerSetting(String key, Integer value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
    }

    @Override
    Integer getValue() {
        // The cast throws ClassCastException if the stored value is not an Integer.
        return (Integer) super.getValue();
    }

    @Override
    Class<?> getType() {
        return Integer.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
