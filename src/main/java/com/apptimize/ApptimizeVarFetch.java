/*
 * Fetches an ApptimizeVar by running a ReturnValueTask through TaskDispatcher and returning
 * whatever that task stored in a shared holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarFetch extends ValueSource<ApptimizeVar>{
    final ApptimizeVar apptimizeVar;

    ApptimizeVarFetch(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar get() {
        final AtomicReference<ApptimizeVar> value = new AtomicReference<ApptimizeVar>();

        // the task stores its result in value
        TaskDispatcher.execute(new ReturnValueTask(this, value));

        // If the task stores nothing, the holder's initial null is returned.
        return value.get();
    }
}
