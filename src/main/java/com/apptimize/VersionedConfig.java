/*
 * Declares what a JSON-backed configuration must expose: its action groups, type number, keys and
 * JSON form. fromJson picks the concrete parser by an integer type field; types 4 and 3 each go to
 * their own factory, and any other type is rejected.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for configurations read from JSON, chosen by their type number
 */
public abstract class VersionedConfig {

    /**
     * Index 1 names the type field; index 0 is the error message for an unknown type.
     */
    private static final String[] strings = {decode(""), decode("")};
    public abstract List<ConfigGroup> getActions();
    public abstract int getType();
    protected abstract JSONObject toJson();
    public abstract List<String> getKeys();

    public static VersionedConfig fromJson(JSONObject object, ConfigContext context) throws JSONException, ApiException {
        // getInt throws JSONException when the field is missing or cannot be converted to an int,
        // before any type check runs.
        final int type = object.getInt(strings[1]);
        if (type == 4) {
            return ExperimentConfig.fromJsonV4(object, context);
        } else if (type == 3) {
            return ExperimentConfigV3.fromJson(object, context);
        } else {
            // Any other type, for example 5, ends here as an ApiException.
            throw new ApiException(strings[0]);
        }
    }

    // decodes a string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 36;
                    break;
            }
            // Each char is XORed with one of five keys chosen by its index mod 5; for example,
            // index 6 uses the case 1 key.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
