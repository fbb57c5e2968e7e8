package com.apptimize;

class ResetNodeTask extends Describable
{
    ResetNodeTask(ViewClickHook collection, ViewNode node) {
        this.owner = collection;
        this.node = node;
    }

    @Override
    public void run() {
        node.onPause();
    }

    final ViewClickHook owner;
    final ViewNode node;
}
