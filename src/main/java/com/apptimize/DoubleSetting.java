/*
 * Double variable setting of kind 2 that narrows the stored value to Double.
 */
package com.apptimize;

/**
 * A Double variable value set by a variant.
 */
class DoubleSetting extends VariableSetting {
    static final int KIND = 2;

    DoubleSetting(String key, Double value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
    }

    @Override
    Double getValue() {
        // The cast holds because the constructor accepts only a Double or null.
        return (Double) super.getValue();
    }

    @Override
    Class<?> getType() {
        return Double.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
