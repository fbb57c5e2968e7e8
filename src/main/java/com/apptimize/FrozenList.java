package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable list taken apart as head and tail, for walking a chain of listeners one link at a time.
 */
final class FrozenList<T> {
    private final List<T> items;

    private FrozenList(List<T> items) {
        this.items = items;
    }

    /** A frozen copy of the given list. */
    static <T> FrozenList<T> of(List<T> items) {
        // The list is copied before wrapping, so later changes to the caller's list never reach
        // this one.
        return new FrozenList<T>(Collections.unmodifiableList(new ArrayList<T>(items)));
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    T head() {
        // Throws IndexOutOfBoundsException when empty, so check isEmpty first.
        return items.get(0);
    }

    /** All items but the first. */
    FrozenList<T> tail() {
        // A view over the same list without copying. The tail of a one-item list is empty, and the
        // tail of an empty list throws.
        return new FrozenList<T>(items.subList(1, items.size()));
    }
}
