/*
 * Long variable setting: VariableSetting holds the data, and this class narrows its value, type
 * and kind number to Long.
 */
package com.apptimize;

/**
 * A Long variable value set by a variant.
 */
class LongSetting extends VariableSetting {
    /**
     * Kind number 3, the same number LongValueSource uses for its Long values.
     */
    static final int KIND = 3;

    LongSetting(String key, Long value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
    }

    @Override
    Long getValue() {
        return (Long) super.getValue();
    }

    @Override
    Class<?> getType() {
        return Long.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
