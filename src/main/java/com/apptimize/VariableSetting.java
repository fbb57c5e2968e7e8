package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable value that a variant sets: the variable's name (key), the value, and whether it is the default.
 */
abstract class VariableSetting extends VariantSetting {
    private final String key;
    private final Object value;
    private final boolean isDefault;

    protected VariableSetting(String key, Object value, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(targeting, visibility);
        this.key = key;
        this.value = value;
        this.isDefault = isDefault;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    boolean isDefault() {
        return isDefault;
    }

    /** The Java type of the value. */
    abstract Class<?> getType();

    /** The kind number {@link SettingDecoder} reads to pick the class. */
    abstract int getKind();

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject targetingJson = new JSONObject();
        getTargeting().writeTo(targetingJson);
        JSONObject visibilityJson = new JSONObject();
        getVisibility().writeTo(visibilityJson);
        // The kind is written with the fields so the decoder can choose the subclass when it reads
        // them back.
        return JsonFields.write(getKind(), key, value, isDefault, targetingJson, visibilityJson);
    }

    @Override
    public boolean equals(Object other) {
        // The exact class must match, so two kinds with equal key and value stay unequal.
        // Targeting and visibility are not compared.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        VariableSetting that = (VariableSetting) other;
        return isDefault == that.isDefault && JsonMapConverter.areEqual(key, that.key)
                && JsonMapConverter.areEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        // Built from key and value only. Example: key hash 3 and value hash 4 give 3 * 31 + 4 =
        // 97.
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }
}
