package com.apptimize;

class SdkStateHelper {
    static {
        ApptimizeBootstrap.detected = false;
        ApptimizeBootstrap.supported = false;
    }

    private SdkStateHelper() {
    }

    private static void activate(String path) {
        ApptimizeBootstrap.recoverFromFailure();
        ApptimizeBootstrap.supported = true;
    }

    static void _access$300(String path) {
        activate(path);
    }
}
