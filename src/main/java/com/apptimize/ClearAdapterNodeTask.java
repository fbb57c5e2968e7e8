package com.apptimize;

/**
 * When run, calls onPause on the given view node; the owning listener is only stored.
 */
class ClearAdapterNodeTask extends Describable
{
    ClearAdapterNodeTask(AdapterViewEventListener collection, ViewNode node) {
        this.owner = collection;
        this.adapterViewNode = node;
    }

    @Override
    public void run() {
        adapterViewNode.onPause();
    }

    final AdapterViewEventListener owner;
    final ViewNode adapterViewNode;
}
