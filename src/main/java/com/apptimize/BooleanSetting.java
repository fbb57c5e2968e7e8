/*
 * A variable setting whose value is a Boolean: it hands everything to VariableSetting and reports
 * Boolean as its type and 4 as its kind.
 */
package com.apptimize;

/**
 * A Boolean variable value set by a variant.
 */
class BooleanSetting extends VariableSetting {
    static final int KIND = 4;

    BooleanSetting(String key, Boolean value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
    }

    @Override
    Boolean getValue() {
        return (Boolean) super.getValue();
    }

    @Override
    Class<?> getType() {
        return Boolean.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
