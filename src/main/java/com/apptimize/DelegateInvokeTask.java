/*
 * Defers a call to the lifecycle manager's invokeDelegate until this task is run.
 */
package com.apptimize;

class DelegateInvokeTask extends Describable {
    final LifecycleManager manager;

    DelegateInvokeTask(LifecycleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.invokeDelegate();
    }
}
