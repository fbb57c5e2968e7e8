package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The SDK as an app starts it (Apptimize.setup, then the main looper idled), and its stop between tests. */
public final class StartedSdk {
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
    static SharedState bound(Class<? extends SharedState> type) {
        return Apptimize.config.eventDispatcher().getHandler(type.getName()).getSnapshot();
    }

    /** Runs what is posted to the main looper until the condition holds or the time is up. */
    static boolean idleMainUntil(long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock milliseconds.
        long end = System.currentTimeMillis() + millis;
        // The condition is checked once more after the loop, so a result that arrives just at the
        // deadline still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads post work before the next idle.
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /**
     * Shuts the SDK down, then lets the service link tell it to disable itself (as it tells every process), so that
     * the message cannot reach an SDK that a later test starts.
     */
    public static void stop() throws InterruptedException {
        // The switch is kept before shutdown because the statics are nulled below. A null switch
        // means no SDK ran, so there is nothing to wait for.
        SdkSwitch running = Apptimize.sdkSwitch;
        Apptimize.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
        idleMainUntil(5000, () -> running == null || !running.isEnabled());
        // Every static that setup fills is reset, so the next test starts as in a new process.
        MetadataSync.setEnabled(false);
        Apptimize.readyInternal = null;
        Apptimize.sdkSwitch = null;
        Apptimize.config = null;
        Apptimize.experimentManager = null;
        Apptimize.tracker = null;
        Apptimize.connectivity = null;
        DeveloperMode.enabled = false;
        JsonMapConverter.setDeviceId(null);
    }
}
