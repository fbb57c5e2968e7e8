/*
 * Builds a JSONObject that starts out holding three integer entries, 0, 4 and 8, under keys from
 * the class's decoded string table; a failed put is logged instead of thrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object prefilled with three fixed integer entries.
 */
final class JsonKeyDefaults extends JSONObject {
    /**
     * Decoded once at class load; the constructor uses indices 0, 3 and 2 as keys and index 1 as
     * the error log message.
     */
    private static final String[] keyNames = {decode(""), decode(""), decode(""), decode("")};

    JsonKeyDefaults() {
        try {
            // The puts run in order, so if one throws, the later entries are skipped while the
            // earlier ones stay in the object.
            put(keyNames[0], 0);
            put(keyNames[3], 4);
            put(keyNames[2], 8);
        } catch (JSONException e) {
            ApptimizeLog.error(LogCategory.tag, keyNames[1], e);
        }
    }

    // decodes a string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 90;
                    break;
            }
            // Each char is XORed with one of five keys picked by its index mod 5; for example,
            // index 7 uses the case 2 key.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
