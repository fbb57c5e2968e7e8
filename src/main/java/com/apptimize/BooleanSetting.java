package com.apptimize;

/**
 * A Boolean variable value set by a variant.
 */
class BooleanSetting extends Variant2 {
    static final int KIND = 4;

    BooleanSetting(String key, Boolean value, boolean isDefault, TargetingRule2 targeting, SettingsBlock visibility) {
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
