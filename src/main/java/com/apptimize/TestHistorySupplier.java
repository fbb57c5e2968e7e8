/*
 * Supplies test history, a map from long keys to string-keyed maps, by running TestHistoryTask
 * through TaskDispatcher.execute. It returns what the reference holds afterwards, null if nothing
 * was stored.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestHistorySupplier extends ValueSource<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    TestHistorySupplier(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> get() {
        AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference<>(null);
        TaskDispatcher.execute(new TestHistoryTask(this, result));
        return result.get();
    }
}
