/*
 * Builds a JSON object holding one entry: the owner's config value from the given holder, stored
 * under a key string set up once when the class loads by running the private decode routine in the
 * static initializer, so every instance uses the same key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigJsonObject extends JSONObject {
    private static final String key;
    final ConfigValueHolder holder;

    ConfigJsonObject(ConfigValueHolder configHolder) throws JSONException {
        this.holder = configHolder;
        // The holder is assigned before put runs, and a JSONException from put reaches the caller
        // of the constructor.
        put(key, this.holder.owner.configValue);
    }

    // Reverses the five-value XOR applied to string literals; the first character is always processed.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // The masks repeat every five positions, so index 7 uses 7 % 5 == 2 and mask 90;
            // applying XOR with the same mask twice restores the character.
            switch (index % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, before any constructor can read the key.
        key = decode("");
    }
}
