package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the identifiers that an earlier store of the app kept in its own preferences file, for import at bootstrap.
 */
final class IdentifierCache {
    private static final String fileName = "";

    private IdentifierCache() {
    }

    static Map<String, String> load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Map<String, String> identifiers = new HashMap<String, String>();
        // Only String values are imported, and values of other types are skipped. A file with no
        // entries gives an empty map.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                identifiers.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return identifiers;
    }
}
