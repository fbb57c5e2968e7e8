/*
 * A sorted set of thread ids holding the owner thread's id and TaskDispatcher's current id; equal
 * ids collapse into one.
 */
package com.apptimize;

import java.util.TreeSet;

class SortedIdSet extends TreeSet<Long> {
    final WatchdogThread owner;

    SortedIdSet(WatchdogThread owner) {
        this.owner = owner;
        this.add(owner.getId());
        this.add(TaskDispatcher.currentId());
    }
}
