package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded buffer that keeps the latest entries (the oldest is dropped when full) until they are drained.
 */
class EventQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> entries = new ArrayDeque<T>();

    EventQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T entry) {
        // With capacity 3, a 4th add drops the 1st. With capacity 0 or less the check never
        // matches after the first add, so nothing is ever dropped.
        if (entries.size() == capacity) {
            entries.pollFirst();
        }
        entries.addLast(entry);
    }

    /** Removes and returns the entries, oldest first. */
    synchronized List<T> drain() {
        // Copy and clear happen under one lock, so no add falls between them.
        List<T> drained = new ArrayList<T>(entries);
        entries.clear();
        return drained;
    }
}
