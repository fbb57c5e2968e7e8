package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a fixed number of entries, dropping the least recently used first.
 */
class BoundedCache<K, V> {
    private final Map<K, V> entries;

    BoundedCache(final int maxSize) {
        // With access order set (third argument true), get() also counts as a use, so eviction
        // drops the least recently read or written entry.
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This check runs after each put. With maxSize 2, a third distinct key evicts the
                // eldest entry; with maxSize 0 or less, nothing is kept.
                return size() > maxSize;
            }
        };
    }

    /**
     * Synchronized even for reads because an access-ordered get() reorders the map.
     */
    synchronized V get(K key) {
        return entries.get(key);
    }

    synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
