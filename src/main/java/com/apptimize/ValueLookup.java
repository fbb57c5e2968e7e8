package com.apptimize;

/**
 * Looks up the value of a named attribute that a tag does not carry itself (e.g. a view's current property value).
 */
interface ValueLookup {
    /**
     * The key is the attribute name the tag asks for.
     */
    Object lookup(String key);
}
