package com.apptimize;

import java.util.Locale;

/**
 * Namespace of a stored attribute or setting; the keys of each namespace carry its own prefix.
 */
public enum AttributeNamespace {
    USER_ATTRIBUTES,
    DEVICE_ATTRIBUTES,
    SOURCE_ATTRIBUTES,
    ASSIGNMENTS,
    USER_DATA,
    USER_PROPERTIES,
    USER_GROUPS,
    USER_FLAGS;

    /** Namespace of attributes stored before they carried a prefix. */
    static final AttributeNamespace DEFAULT = USER_ATTRIBUTES;

    /**
     * Locale.ROOT keeps the prefix the same on every device locale. For example, USER_FLAGS gives
     * user_flags.
     */
    private final String prefix = name().toLowerCase(Locale.ROOT) + ".";

    String getPrefix() {
        return prefix;
    }

    /** Returns the key without this namespace's prefix, or null if the key is not in this namespace. */
    String getUnqualifiedKey(String key) {
        if (key == null || !key.startsWith(prefix)) {
            return null;
        }
        // For example, user_data.age gives age.
        return key.substring(prefix.length());
    }
}
