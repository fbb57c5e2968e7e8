package com.apptimize;

/**
 * Names that the method tracer leaves out; the name is one of the hidden strings.
 */
final class TraceConstants {
    /**
     * Holds one name the tracer leaves out.
     */
    static final String EXCLUDED_METHOD_NAME = "";

    private TraceConstants() {
    }
}
