package com.apptimize;

/**
 * Holder of an opaque flag (always false) that PersistentSettings reads to guard dead branches.
 */
final class ApptimizeSDK {
    /**
     * PersistentSettings reads it directly; nothing in this class ever sets it.
     */
    static boolean singleItem;

    private ApptimizeSDK() {
    }
}
