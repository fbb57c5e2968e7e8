/*
 * Base for JSON-backed records: each instance gets an increasing sequence number at construction,
 * may take its record id from the given JSON, and is passed to Analytics.logValue when created and
 * when its id changes. toJson builds a fresh object through fillJson, which subclasses extend by
 * calling super first.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigEntry {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };


    protected ConfigEntry(JSONObject json) {
        // The class lock makes the read-and-increment of the shared static counter atomic, so
        // concurrent constructors never get the same sequence.
        synchronized (ConfigEntry.class) {
            this.sequence = counter++;
        }

        if (json != null) {
            try {
                // A missing or non-numeric field throws JSONException, which is swallowed, so
                // recordId stays null.
                this.recordId = json.getLong(STRINGS[2]);
            } catch (JSONException ignored) {
            }
        }

        Analytics.logValue(STRINGS[3], this);
    }

    public static boolean enabled = false;

    private Long recordId = null;
    /**
     * Shared by every subclass; the first entry gets 1 and the next gets 2.
     */
    private static Long counter = (long) 1;
    private long sequence = 0;

    public void setRecordId(Long id) {
        this.recordId = id;
        Analytics.logValue(STRINGS[1], this);
    }

    public Long getRecordId() {
        return this.recordId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        fillJson(json);

        return json;
    }

    public void fillJson(JSONObject json) throws JSONException {
        // The field is left out entirely when no id is set.
        if (recordId != null) json.put(STRINGS[0], recordId.longValue());
    }

    /**
     * Appends this record to the given json object.
     */
    public abstract void appendTo(JSONObject json) throws JSONException;

    @Override
    public String toString() {
        return STRINGS[6] + sequence + STRINGS[4] + (recordId == null ? STRINGS[5] : recordId);
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 77;
                    break;
            }
            // Each character is XORed with the key at its index modulo 5. For example, index 7
            // gives 7 % 5 = 2 and uses key 43.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
