/*
 * Exposes the enclosing RemoteConfigStore's config field as a JSON-valued SettingReader under the
 * key strings[0]. Reads serialize the current config, and writes replace it with one parsed from
 * JSON, so both go through the shared outer field.
 */
package com.apptimize;

import org.json.JSONObject;

class RemoteConfigSlot extends SettingReader<JSONObject> {
    final RemoteConfigStore outer;

    RemoteConfigSlot(RemoteConfigStore outer) {
        this.outer = outer;
    }

    @Override
    public String getKey() {
        return strings[0];
    }

    @Override
    public JSONObject getValue() {
        // A new JSON form is built from whatever config is current at each call, so a preceding
        // setValue is reflected here.
        return outer.config.toJson();
    }

    @Override
    public void setValue(final JSONObject json) {
        // A null value is logged and normally ignored, which leaves the existing config in place.
        if (json == null) {
            ApptimizeLog.info(RemoteConfigStore.TAG, strings[1]);
            // When ControlFlags.flowFlag is set, a null value is not ignored and is passed on to
            // RemoteConfig.fromJson.
            if (!ControlFlags.flowFlag) {
                return;
            }
        }
        // The parsed config replaces the old one outright; the two are not merged.
        outer.config = RemoteConfig.fromJson(json);
    }


    private static final String[] strings;

    // Decodes the string table: each char is XORed with a key chosen by its position
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // Same position-keyed XOR as the other tables, with a five-key cycle whose values
                // belong to this class.
                switch (pos % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
