package com.apptimize;

class ClearAdapterNodeTask extends Describable
{
    ClearAdapterNodeTask(AdapterNodeHandler collection, AdapterViewNode node) {
        this.owner = collection;
        this.adapterViewNode = node;
    }

    @Override
    public void run() {
        adapterViewNode.clear();
    }

    final AdapterNodeHandler owner;
    final AdapterViewNode adapterViewNode;
}
