package com.apptimize;

import java.util.Map;

/**
 * Accepts the entries of the user-attribute namespace.
 */
class DefaultEntryFilter implements EntryFilter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        // Keys outside the namespace give null here and are refused.
        return AttributeNamespace.USER_ATTRIBUTES.getUnqualifiedKey(entry.getKey()) != null;
    }
}
