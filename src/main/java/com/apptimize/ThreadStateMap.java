package com.apptimize;

import java.util.HashMap;

/**
 * The tracer's per-thread trace state, by thread id.
 */
final class ThreadStateMap extends HashMap<Long, EventBatch> {
    /**
     * Keyed by thread id; each entry holds that thread's event batch.
     */
    final MethodTracer tracer;

    ThreadStateMap(MethodTracer tracer) {
        this.tracer = tracer;
    }
}
