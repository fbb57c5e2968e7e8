package com.apptimize;

/**
 * One open entry on a thread's trace stack: its kind, its name and when it started.
 */
final class TraceEntry {
    final MethodTracer tracer;
    /**
     * These fields are not final; they are set after construction, and the second constructor
     * argument is ignored.
     */
    TraceEventType type;
    String name;
    long time;

    TraceEntry(MethodTracer tracer, Object unused) {
        this.tracer = tracer;
    }
}
