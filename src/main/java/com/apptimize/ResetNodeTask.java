package com.apptimize;

class ResetNodeTask extends Describable
{
    ResetNodeTask(ViewEventListener collection, ExperimentListener node) {
        this.owner = collection;
        this.node = node;
    }

    @Override
    public void run() {
        node.onPause();
    }

    final ViewEventListener owner;
    final ExperimentListener node;
}
