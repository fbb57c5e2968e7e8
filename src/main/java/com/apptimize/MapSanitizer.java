package com.apptimize;

import java.util.Iterator;
import java.util.Map;

/**
 * Cleans attribute maps read from JSON.
 */
final class MapSanitizer {
    private MapSanitizer() {
    }

    /** Removes the entries that hold no value (JSON null). */
    static void sanitize(Map<String, Object> map) {
        // Removes through the iterator, so the loop avoids ConcurrentModificationException; the
        // map must support remove.
        for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == null) {
                it.remove();
            }
        }
    }
}
