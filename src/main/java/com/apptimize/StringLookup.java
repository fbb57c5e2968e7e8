package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringLookup extends ValueSource<String> {
    StringLookup() {
    }

    @Override
    public String get() {
        final AtomicReference<String> reference = new AtomicReference(null);
        TaskDispatcher.execute(new ValueFetchTask(this, reference));
        return reference.get();
    }
}
