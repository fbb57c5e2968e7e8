package com.apptimize;

import java.util.Arrays;

/**
 * Details of a RESULT_MISMATCH report, worked out when the report is made: the state and the change replayed from
 * another process, and the checksum expected and found after it.
 */
final class MismatchDetails extends ValueSource<String> {
    final SessionClient client;
    final String name;
    final String method;
    final Object[] args;
    final long expected;
    final long actual;

    MismatchDetails(SessionClient client, String name, String method, Object[] args, long expected, long actual) {
        this.client = client;
        this.name = name;
        this.method = method;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * The text is built anew on each call, so nothing is formatted until a report asks for it.
     */
    @Override
    public String get() {
        // For example, name "Counter", method "add", args [1, 2], expected 5 and actual 7 give
        // "Counter.add[1, 2]: 5 != 7"; null args print as "null".
        return name + "." + method + Arrays.toString(args) + ": " + expected + " != " + actual;
    }
}
