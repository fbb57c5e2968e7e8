package com.apptimize;

/**
 * Opaque flag written by CacheKey.hashCode under a branch that never runs.
 */
final class HashToggle {
    /**
     * A static boolean that is false until written. This class only holds it.
     */
    static boolean state;

    private HashToggle() {
    }
}
