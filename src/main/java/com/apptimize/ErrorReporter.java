package com.apptimize;

/**
 * The SDK's error reporter: each reported error is logged with its code and details through ApptimizeLog, and the
 * caller carries on.
 */
class ErrorReporter {
    static final String TAG = ErrorReporter.class.getSimpleName();

    void report(ErrorCode code) {
        report(code, null);
    }

    void report(ErrorCode code, Object details) {
        // A Throwable is passed on as such; other non-null details are joined to the code name
        // after ": ".
        if (details instanceof Throwable) {
            ApptimizeLog.errorForced(TAG, code.name(), (Throwable) details);
        } else if (details == null) {
            ApptimizeLog.errorForced(TAG, code.name());
        } else {
            ApptimizeLog.errorForced(TAG, code.name() + ": " + details);
        }
    }

    /** Reports an error found by the given part of the SDK, with its message and details. */
    void report(String tag, String message, String details) {
        ApptimizeLog.errorForced(tag, message + ": " + details);
    }

    /** Reports an error whose details are worked out only now, by the given source; a failing source is logged. */
    void post(ErrorCode code, Provider<?> details) {
        // The source runs now, inside SafeRunner, so a failing source is logged instead of ending
        // the report.
        report(code, SafeRunner.run(TAG, null, details, false));
    }
}
