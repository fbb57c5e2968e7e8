/*
 * Runs the initializer's setup steps in a fixed order, from prepare to finish.
 */
package com.apptimize;

class InitSequenceTask extends Describable {
    final SdkInitializer owner;

    InitSequenceTask(SdkInitializer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean flags = SdkInitializer.sequenceFlag;
        // Each step starts only after the one before returns, so an exception skips every later
        // step.
        this.owner.prepare();
        this.owner.loadSettings();
        this.owner.registerHooks();
        this.owner.registerListeners();
        this.owner.setUpStorage();
        this.owner.setUpNetwork();
        this.owner.restoreState();
        this.owner.scheduleTasks();
        this.owner.startServices();
        this.owner.finish();
        if (traceEnabled) {
            SdkInitializer.sequenceFlag = !flags;
        }
    }
}
