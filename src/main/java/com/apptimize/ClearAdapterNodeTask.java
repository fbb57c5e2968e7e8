package com.apptimize;

class ClearAdapterNodeTask extends Describable
{
    ClearAdapterNodeTask(AdapterViewEventListener collection, ExperimentListener node) {
        this.owner = collection;
        this.adapterViewNode = node;
    }

    @Override
    public void run() {
        adapterViewNode.onPause();
    }

    final AdapterViewEventListener owner;
    final ExperimentListener adapterViewNode;
}
