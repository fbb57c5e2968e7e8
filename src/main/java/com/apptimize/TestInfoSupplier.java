/*
 * Supplies the current test-info map by running a TestInfoTask through TaskDispatcher and
 * returning what that task stored in a shared holder.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoSupplier extends ValueSource<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;
    TestInfoSupplier(ApptimizeOptions options) {
        super();
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        // The holder starts empty, so get() returns null if the task has not stored a map by the
        // time execute returns.
        final AtomicReference<Map<String, ApptimizeTestInfo>> value = new AtomicReference<>(null);
        final TestInfoTask listener = new TestInfoTask(this, value);
        TaskDispatcher.execute(listener);
        return value.get();
    }


}
