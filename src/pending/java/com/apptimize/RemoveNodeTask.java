package com.apptimize;

class RemoveNodeTask extends Describable
{
    RemoveNodeTask(NodeRemovalHandler collection, ExperimentListener node) {
        this.owner = collection;
        this.node = node;
    }

    @Override
    public void run() {
        node.onCreate();
    }

    final NodeRemovalHandler owner;
    final ExperimentListener node;
}
