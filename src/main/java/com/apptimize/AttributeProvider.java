package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Reads single attributes from the app's attribute source, asking the source afresh on each call.
 */
class AttributeProvider {
    private final AttributeSource source;

    AttributeProvider(AttributeSource source) {
        this.source = source;
    }

    /**
     * The source is asked on every call, so contains and a later getValue may see different maps.
     */
    private Map<String, Object> attributes() {
        // With no source there are simply no attributes; this is not an error.
        if (source == null) {
            return Collections.emptyMap();
        }
        return source.getAttributes();
    }

    boolean contains(String name) {
        return attributes().containsKey(name);
    }

    Object getValue(String name) {
        return attributes().get(name);
    }
}
