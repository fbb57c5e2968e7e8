/*
 * JSON object recording a BitmapDrawable's intrinsic width and height under two key names that the
 * static initializer unmasks. The constructor fills both entries, so the object is complete as
 * soon as it exists, and it also keeps the ImageSource and the drawable as fields.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class DrawableSizeJson
extends JSONObject {
    final ImageSource outer;
    final BitmapDrawable drawable;
    /**
     * Index 0 names the width entry and index 1 the height entry.
     */
    private static final String[] keys;

    DrawableSizeJson(ImageSource outer, BitmapDrawable drawable) throws JSONException {
        this.outer = outer;
        this.drawable = drawable;
        // getIntrinsicWidth and getIntrinsicHeight return -1 when the drawable has no intrinsic
        // size, and that -1 is stored unchanged.
        this.put(keys[0], drawable.getIntrinsicWidth());
        this.put(keys[1], drawable.getIntrinsicHeight());
    }


    static {
        // Strings are stored XOR-masked with a five-value repeating key.
        String[] decoded = new String[2];
        decoded[0] = "";
        decoded[1] = "";
        // Same unmasking scheme with its own key: position 6 gives 6 % 5 = 1, so mask 122.
        for (int index = 0; index < decoded.length; ++index) {
            char[] chars = decoded[index].toCharArray();
            for (int position = 0; position < chars.length; ++position) {
                int mask;
                switch (position % 5) {
                    case 0: {
                        mask = 27;
                        break;
                    }
                    case 1: {
                        mask = 122;
                        break;
                    }
                    case 2: {
                        mask = 16;
                        break;
                    }
                    case 3: {
                        mask = 37;
                        break;
                    }
                    default: {
                        mask = 83;
                    }
                }
                chars[position] = (char)(chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;
    }
}
