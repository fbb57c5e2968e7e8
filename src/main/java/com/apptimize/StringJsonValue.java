package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a string value.
 * <p>
 * Use toJson to convert it into a json object.
 */
public class StringJsonValue extends JsonConvertible {
    private String value;
    private static final String[] STRINGS = {
            decode(""), decode(""), decode("")
    };


    private StringJsonValue(final String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();

        result.put(STRINGS[1], STRINGS[2]);
        result.put(STRINGS[0], value);

        return result;
    }

    /**
     * Access value directly from java code.
     *
     * @return the wrapped value
     */
    public String getValue() {
        return value;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

}
