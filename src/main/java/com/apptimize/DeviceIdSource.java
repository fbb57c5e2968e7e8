/*
 * Runs a StringResultTask through TaskDispatcher and returns what it stored in a reference that
 * starts as null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DeviceIdSource extends ValueSource<String> {
    @Override
    public String get() {
        final AtomicReference<String> ref = new AtomicReference<>(null);
        TaskDispatcher.execute(new StringResultTask(this, ref));
        return ref.get();
    }
}
