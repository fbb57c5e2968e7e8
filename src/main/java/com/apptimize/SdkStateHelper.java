package com.apptimize;

class SdkStateHelper {
    static {
        ApptimizeBootstrap.d = false;
        ApptimizeBootstrap.p = false;
    }

    private SdkStateHelper() {
    }

    private static void activate(String path) {
        ApptimizeBootstrap.recoverFromFailure();
        ApptimizeBootstrap.p = true;
    }

    static void _access$300(String path) {
        activate(path);
    }
}
