package com.apptimize;

/**
 * Runs a bootstrap task at once, logging a failure instead of throwing it.
 */
final class hi {
    private hi() {
    }

    static void c(Describable task) {
        SafeRunner.run(ApptimizeBootstrap.class.getSimpleName(), task);
    }
}
