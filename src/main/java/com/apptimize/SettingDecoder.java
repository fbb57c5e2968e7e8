/*
 * Turns a positional JSON field array back into the VariantSetting subclass named by the kind
 * number at index 0. An entry setting has its own layout: group, targeting and visibility at 1 to
 * 3. Every other kind shares one layout: key at 1, value at 2, isDefault at 3, targeting at 4 and
 * visibility at 5. Date settings add an optional string at 6. A kind outside the listed ones
 * throws ApiException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back a setting written by {@link VariantSetting#toJson()}, choosing its class by the kind number.
 */
final class SettingDecoder {
    private SettingDecoder() {
    }

    static VariantSetting decode(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        int kind = fields.getInt(0);
        // This check comes before the shared reads, because in an entry setting index 3 is an
        // object, not a boolean.
        if (kind == EntrySetting.KIND) {
            return new EntrySetting(ConfigGroup.fromJson(fields.getJSONObject(1)),
                    TargetingRules.fromJson(fields.getJSONObject(2), context),
                    VisibilityRules.fromJson(fields.getJSONObject(3), context));
        }
        // These fields are read before the switch, so for an unknown kind a missing or malformed
        // field throws JSONException before the ApiException is reached.
        String key = JsonFields.optString(fields, 1);
        boolean isDefault = fields.getBoolean(3);
        TargetingRules targeting = TargetingRules.fromJson(fields.getJSONObject(4), context);
        VisibilityRules visibility = VisibilityRules.fromJson(fields.getJSONObject(5), context);
        // An explicit null at index 2 gives a null value instead of letting the typed getter fail.
        boolean isNull = fields.isNull(2);
        switch (kind) {
            case StringSetting.KIND:
                return new StringSetting(key, isNull ? null : fields.getString(2), isDefault, targeting, visibility);
            case IntegerSetting.KIND:
                return new IntegerSetting(key, isNull ? null : fields.getInt(2), isDefault, targeting, visibility);
            case DoubleSetting.KIND:
                return new DoubleSetting(key, isNull ? null : fields.getDouble(2), isDefault, targeting, visibility);
            case LongSetting.KIND:
                return new LongSetting(key, isNull ? null : fields.getLong(2), isDefault, targeting, visibility);
            case BooleanSetting.KIND:
                return new BooleanSetting(key, isNull ? null : fields.getBoolean(2), isDefault, targeting, visibility);
            case CodeBlockVariant.KIND:
                return new CodeBlockVariant(key, isNull ? null : fields.getString(2), isDefault, targeting, visibility);
            case DateTimeVariantValue.KIND:
                // The value is stored as epoch milliseconds, so, for example, 0 decodes to the
                // start of 1970 UTC.
                return new DateTimeVariantValue(key, isNull ? null : new java.util.Date(fields.getLong(2)),
                        JsonFields.optString(fields, 6), isDefault, targeting, visibility);
            default:
                // The message is just the kind number; for example, kind 42 gives "42".
                throw new ApiException(String.valueOf(kind));
        }
    }
}
