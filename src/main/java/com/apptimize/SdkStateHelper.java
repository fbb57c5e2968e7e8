/*
 * Loading this class clears two probe flags in ApptimizeBootstrap. After that, activate, reached
 * through _access$300, calls recoverFromFailure and then sets helperProbeRan.
 */
package com.apptimize;

class SdkStateHelper {
    static {
        ApptimizeBootstrap.calendarProbeHit = false;
        ApptimizeBootstrap.helperProbeRan = false;
    }

    private SdkStateHelper() {
    }

    private static void activate(String path) {
        ApptimizeBootstrap.recoverFromFailure();
        // Set only after recoverFromFailure returns, so it stays false if that call throws.
        ApptimizeBootstrap.helperProbeRan = true;
    }

    static void _access$300(String path) {
        activate(path);
    }
}
