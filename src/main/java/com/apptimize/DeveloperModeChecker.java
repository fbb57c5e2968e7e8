package com.apptimize;

/**
 * Whether this run of the SDK is in developer mode (the dashboard link and every log line), as setup worked it out.
 */
final class DeveloperModeChecker {
    /**
     * Fixed at construction; a later change of mode needs a new checker.
     */
    private final boolean developerMode;

    DeveloperModeChecker(boolean developerMode) {
        this.developerMode = developerMode;
    }

    boolean getValue() {
        return developerMode;
    }
}
