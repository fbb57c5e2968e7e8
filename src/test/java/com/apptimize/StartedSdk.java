package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

/** The SDK as an app starts it (Apptimize.setup, then the main looper idled), and its stop between tests. */
final class StartedSdk {
    private StartedSdk() {
    }

    /** As in a new process: no offline switch left by an earlier test. */
    static SdkController start(Context context) {
        Apptimize.offlineFlag = null;
        Apptimize.setup(context, "key", new ApptimizeOptions());
        shadowOf(Looper.getMainLooper()).idle();
        return Apptimize.readyInternal;
    }

    /** A state that setup bound to the service link, as the link finds it. */
    static ExperimentState bound(Class<? extends ExperimentState> type) {
        return Apptimize.config.eventDispatcher().getHandler(type.getName()).getSnapshot();
    }

    /**
     * Shuts the SDK down, then lets the service link tell it to disable itself (as it tells every process), so that
     * the message cannot reach an SDK that a later test starts.
     */
    static void stop() throws InterruptedException {
        SdkSwitch running = Apptimize.log;
        Apptimize.shutdown();
        long deadline = System.currentTimeMillis() + 300;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (running != null && running.isEnabled() && System.currentTimeMillis() < deadline);
        SessionTracker2.setEnabled(false);
        Apptimize.readyInternal = null;
        Apptimize.log = null;
        Apptimize.config = null;
        Apptimize.experimentManager = null;
        Apptimize.tracker = null;
        Apptimize.connectivity = null;
        DeveloperMode.enabled = false;
        JsonMapConverter.setDeviceId(null);
    }
}
