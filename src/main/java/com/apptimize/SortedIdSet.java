package com.apptimize;

import java.util.TreeSet;

class SortedIdSet extends TreeSet<Long> {
    final SyncPollThread owner;

    SortedIdSet(SyncPollThread owner) {
        this.owner = owner;
        this.add(owner.getId());
        this.add(TaskDispatcher.currentId());
    }
}
