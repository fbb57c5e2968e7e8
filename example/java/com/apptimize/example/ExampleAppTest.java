package com.apptimize.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;

import com.apptimize.StartedSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric, the host: the Application sets the SDK up, then the activity calls each
 * feature through the facade and prints what it returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleAppTest {
    /** The example's SDK is stopped as each test's is, so that its disable message cannot reach a later test. */
    @After
    public void stop() throws Exception {
        StartedSdk.stop();
    }

    @Test
    public void theExampleRunsEveryJobFromTheFacade() {
        // setup() drives create, start and resume, so onCreate's calls run here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Idling the main looper runs the work posted during start before the activity is torn
        // down.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // destroy runs onDestroy, which prints the shutdown line last.
        controller.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The controller keeps the activity reachable, so its lines can still be read after
        // destroy.
        List<String> lines = controller.get().lines;

        // The expected values are the defaults the activity passed in, since no variant overrides
        // them in this run.
        assertTrue(lines.contains("declared variable columns: 3"));
        assertTrue(lines.contains("int variable rows: 7"));
        assertTrue(lines.contains("string variable title: Welcome"));
        assertTrue(lines.contains("double variable price: 9.5"));
        assertTrue(lines.contains("code-block test ran: baseline"));
        assertTrue(lines.contains("feature flag new-search: false"));
        assertTrue(lines.contains("user attributes: {plan=pro}"));
        assertTrue(lines.contains("customer user id: user-42"));
        assertTrue(lines.contains("device id set: true"));
        assertTrue(lines.contains("test infos: {}"));
        assertEquals("shut down: true", lines.get(lines.size() - 1));
    }
}
