/*
 * Record whose JSON carries one extra fixed field. When appended to a container, it adds its own
 * JSON to an array there and creates that array if the checked key is absent. Entries without a
 * record id are never added. hasArrayField tests whether a JSON object holds a field.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayRecord extends ConfigEntry {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public JsonArrayRecord(JSONObject json) {
        super(json);
    }

    @Override
    public void fillJson(JSONObject json) throws JSONException {
        // Calling super first keeps the record id field, and the fixed pair is added after it.
        super.fillJson(json);
        json.put(STRINGS[5], STRINGS[6]);
    }

    @Override
    public void appendTo(JSONObject json) throws JSONException {
        JSONArray log;

        if (json.has(STRINGS[2])) {
            // getJSONArray throws JSONException if this field is missing or is not an array.
            log = json.getJSONArray(STRINGS[0]);
        } else {
            log = new JSONArray();
            // The new array is attached before it is filled, so the later put on log shows up in
            // the container.
            json.put(STRINGS[1], log);
        }

        if (getRecordId() != null) {
            log.put(this.toJson());
        }

    }

    @Override
    public String toString() {
        return super.toString() + STRINGS[3];
    }

    public static boolean hasArrayField(JSONObject json) {

        boolean result = false;
        // opt returns null for a missing key, and a null json also yields false.
        if (json != null && json.opt(STRINGS[4]) != null) {
            result = true;
        }
        return result;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
