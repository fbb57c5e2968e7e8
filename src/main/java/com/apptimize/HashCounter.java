package com.apptimize;

/**
 * Opaque flag read by CacheKey.hashCode; always 0.
 */
final class HashCounter {
    /**
     * Nothing in this class writes it, and as a static int it starts at 0.
     */
    static int value;

    private HashCounter() {
    }
}
