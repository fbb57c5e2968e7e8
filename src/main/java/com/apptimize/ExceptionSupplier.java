/*
 * Holds a test, a name and options for an ExceptionResultTask, which it passes itself to through
 * TaskDispatcher; get returns the exception the task stored, or null if none was stored by the
 * time it reads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ExceptionSupplier extends ValueSource<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;
    ExceptionSupplier(ApptimizeTest tst, String str, ApptimizeOptions opts) {
        this.test = tst;
        this.testName = str;
        this.options = opts;
    }
    @Override
    public RuntimeException get() {
        AtomicReference<RuntimeException> ref = new AtomicReference<>();
        TaskDispatcher.execute(new ExceptionResultTask(this, ref));
        return ref.get();
    }
}
