package com.apptimize;

/**
 * The debug switch for method tracing: when on, the tracer writes each traced call to its trace file.
 */
final class DebugConfig {
    /**
     * Plain static, not volatile: a change on another thread may not be seen at once.
     */
    static boolean enabled;

    private DebugConfig() {
    }
}
