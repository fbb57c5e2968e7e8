/*
 * Holds a dynamic variable and its value. On run, it queues a StoreDynVarTask through
 * TaskDispatcher.enqueue, which reads both fields back through its owner.
 */
package com.apptimize;

final class SetDynVarTask extends Describable
{
    final Object value;
    final ApptimizeVar dynVar;
    
    SetDynVarTask(final ApptimizeVar dynVar, final Object value) {
        super();
        this.dynVar = dynVar;
        this.value = value;
    }
    
    @Override
    public void run() {
        TaskDispatcher.enqueue(new StoreDynVarTask(this));
    }
}
