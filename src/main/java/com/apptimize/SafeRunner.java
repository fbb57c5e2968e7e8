package com.apptimize;

/**
 * Runs a task or reads a value so that a failure is logged under the caller's tag instead of thrown.
 */
final class SafeRunner {
    private SafeRunner() {
    }

    static void run(String tag, Describable task) {
        // describe() runs outside the try, so a failure there is thrown and not logged.
        run(tag, task, task.describe());
    }

    static void run(String tag, Describable task, String name) {
        try {
            task.run();
        } catch (Throwable t) {
            ApptimizeLog.errorForced(tag, name, t);
        }
    }

    /**
     * Returns the value of the source, or defaultValue when reading it fails; with rethrow a failure is logged and
     * then thrown on.
     */
    static <T> T run(String tag, T defaultValue, Provider<T> source, boolean rethrow) {
        try {
            return source.get();
        } catch (RuntimeException e) {
            ApptimizeLog.errorForced(tag, source.getClass().getSimpleName(), e);
            if (rethrow) {
                // Thrown only after logging, so the failure is in the log even when the caller
                // does not handle it.
                throw e;
            }
            return defaultValue;
        }
    }
}
