package com.apptimize;

class EnableTrackerFlagTask extends Describable {
    final TrackerCallback owner;

    EnableTrackerFlagTask(TrackerCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MetadataSync.setEnabled(true);
    }
}
