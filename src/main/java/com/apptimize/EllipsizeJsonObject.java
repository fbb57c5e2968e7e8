/*
 * Fills a JSON object, when constructed, that maps string keys to the ordinals of the
 * TextUtils.TruncateAt ellipsize modes. The keys come from a static table that is decoded once,
 * when the class loads. Any JSONException raised while filling the object is logged under the
 * TextViewBindings tag and not rethrown.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject mapping string keys to TextUtils.TruncateAt ordinals, plus one key mapped to Integer.MAX_VALUE.
 */
final class EllipsizeJsonObject extends JSONObject {
    /**
     * The table is read by position: entries 0, 1, 2, 4 and 5 become map keys, and entry 3 is used
     * only as the warning message.
     */
    private static final String[] KEYS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    EllipsizeJsonObject() {
        try {
            this.put(KEYS[4], Integer.MAX_VALUE);

            this.put(KEYS[1], TextUtils.TruncateAt.START.ordinal());
            this.put(KEYS[2], TextUtils.TruncateAt.MIDDLE.ordinal());
            this.put(KEYS[0], TextUtils.TruncateAt.END.ordinal());
            this.put(KEYS[5], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (final JSONException je) {
            // A failed put leaves the entries written so far in place, and construction still
            // completes.
            ApptimizeLog.warningForced(TextViewBindings.TAG, KEYS[3], je);
        }
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles with period five over character positions; for example, index 7
            // gives 7 % 5 = 2, so mask 33.
            switch (i % 5) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 17;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
