package com.apptimize;

class ResetNodeTask extends Describable
{
    ResetNodeTask(NodeResetHandler collection, ExperimentListener node) {
        this.owner = collection;
        this.node = node;
    }

    @Override
    public void run() {
        node.onPause();
    }

    final NodeResetHandler owner;
    final ExperimentListener node;
}
