/*
 * Runs StringValueTask through TaskDispatcher.execute with a shared reference and returns what the
 * reference holds afterwards, null if nothing was stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CustomerUserIdSource extends ValueSource<String> {
    CustomerUserIdSource() {
    }

    @Override
    public String get() {
        final AtomicReference<String> reference = new AtomicReference(null);
        TaskDispatcher.execute(new StringValueTask(this, reference));
        return reference.get();
    }
}
