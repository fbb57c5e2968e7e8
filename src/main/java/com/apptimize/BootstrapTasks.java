package com.apptimize;

/**
 * Runs a bootstrap task at once, logging a failure instead of throwing it.
 */
final class BootstrapTasks {
    private BootstrapTasks() {
    }

    static void run(Describable task) {
        // Failures are logged under the bootstrap class's tag, not this one's.
        SafeRunner.run(ApptimizeBootstrap.class.getSimpleName(), task);
    }
}
