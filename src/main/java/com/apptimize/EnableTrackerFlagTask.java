/*
 * Switches MetadataSync to enabled when run, and does nothing else.
 */
package com.apptimize;

class EnableTrackerFlagTask extends Describable {
    final EnableTrackerTask owner;

    EnableTrackerFlagTask(EnableTrackerTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MetadataSync.setEnabled(true);
    }
}
