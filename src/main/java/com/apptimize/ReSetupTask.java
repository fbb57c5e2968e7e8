/*
 * Carries the setupAgain choice into a new SdkSetupTask and hands it to TaskDispatcher.execute.
 * SdkSetupTask reads the flag back through its owner field.
 */
package com.apptimize;

final class ReSetupTask extends Describable
{
    final boolean setupAgain;
    
    ReSetupTask(final boolean setupAgain) {
        super();
        this.setupAgain = setupAgain;
    }
    
    @Override
    public void run() {
        TaskDispatcher.execute(new SdkSetupTask(this));
    }
}
