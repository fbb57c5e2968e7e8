package com.apptimize;

class RemoveNodeTask extends Describable
{
    RemoveNodeTask(ViewGroupMethodHook collection, ViewNode node) {
        this.owner = collection;
        this.node = node;
    }

    @Override
    public void run() {
        node.onCreate();
    }

    final ViewGroupMethodHook owner;
    final ViewNode node;
}
