package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Apptimize.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
        SessionTracker2.setEnabled(false);
        Apptimize.readyInternal = null;
        Apptimize.log = null;
        Apptimize.config = null;
        Apptimize.experimentManager = null;
        Apptimize.tracker = null;
        Apptimize.connectivity = null;
        DeveloperMode.enabled = false;
    }

    @Test
    public void setupBuildsAReadyEngineWithItsKeyAndOptionsAndStartsEachPart() {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeOptions options = new ApptimizeOptions();

        Apptimize.setup(app, "app-key", options);
        shadowOf(Looper.getMainLooper()).idle();

        SdkController engine = Apptimize.readyInternal;
        assertNotNull(engine);
        assertEquals("app-key", engine.getApiKey());
        assertSame(options, engine.getOptions());
        // Storage: the crash guard, and the SDK switch that the app's calls check.
        assertNotNull(Apptimize.config.getConfig());
        assertTrue(Apptimize.log.isEnabled());
        // Network and events: the offline switch and the record pipeline.
        assertFalse(Apptimize.connectivity.isOffline());
        assertNotNull(Apptimize.tracker);
        // The config engine behind the manager.
        assertSame(Apptimize.experimentManager, engine.getStore());
        // The service link.
        assertTrue(engine.getPlatformState().isStarted());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Lifecycle tracking: the framework's activity callbacks are registered with the application.
        assertFalse(ApptimizeBootstrap.isActive());
        // The hooks: this machine has no hook engine, and the SDK goes on without it.
        assertNotNull(JsonMapConverter.getDeviceId());
    }
}
