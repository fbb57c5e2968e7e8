/*
 * Registers the SDK's four listener types, then calls variables, a code-block test, a feature
 * flag, events, user identity and test info through the static facade, recording each result as a
 * "what: result" line. Each line goes both to standard output and to the lines list, which
 * ExampleAppTest reads after the activity is destroyed to check the results. Listener callbacks
 * append lines whenever the SDK fires them, so their lines can fall between the others. onDestroy
 * goes offline and shuts the SDK down, so "shut down: true" ends the list.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example app's one screen: it calls each feature of the SDK through the facade and prints what each returned.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so ExampleAppTest can read the recorded lines straight from the activity.
     */
    final List<String> lines = new ArrayList<String>();

    /**
     * Formats "what: result" with String concatenation, so a null result prints as "null", and a
     * map prints through its toString, as in "user attributes: {plan=pro}".
     */
    private void print(String what, Object result) {
        String line = what + ": " + result;
        lines.add(line);
        System.out.println(line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listeners are set before any variable, test or event call below, so callbacks those
        // calls trigger are recorded.
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                print("experiment run", experimentName + "/" + variantName);
            }
        });
        Apptimize.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo testInfo, boolean enrolledInVariant) {
                print("test run", testInfo.getTestName());
            }
        });
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                print("enrolled", testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                print("unenrolled", testInfo.getTestName() + " " + reason);
            }
        });
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                print("experiments processed", true);
            }
        });
        // The count is written by hand and must be changed if a listener is added or removed
        // above.
        print("listeners registered", 4);

        // The test expects each of these four reads to print the default given here, for example
        // "int variable rows: 7".
        ApptimizeVar<Integer> columns = Apptimize.declareVariable("columns", Integer.class, 3);
        print("declared variable columns", Apptimize.getValue(columns));
        print("int variable rows", Apptimize.getIntValue("rows", 7));
        print("string variable title", Apptimize.getStringValue("title", "Welcome"));
        print("double variable price", Apptimize.getDoubleValue("price", 9.5));

        // The test expects "baseline" here. greenButton has no @Override because it is not
        // declared in ApptimizeTest, and runTest falls back to baseline() when no variant method
        // is chosen.
        Apptimize.runTest("checkout-button", new ApptimizeTest() {
            @Override
            public void baseline() {
                print("code-block test ran", "baseline");
            }

            public void greenButton() {
                print("code-block test ran", "greenButton");
            }
        });
        print("feature flag new-search", Apptimize.isFeatureFlagOn("new-search"));

        Apptimize.track("opened");
        Apptimize.track("purchase", 19.99);
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("items", 2);
        Apptimize.track("shared", attributes);
        // Like the listener count, this 3 counts the track calls above by hand.
        print("events tracked", 3);

        Apptimize.setUserAttribute("plan", "pro");
        print("user attributes", Apptimize.getUserAttributes());
        Apptimize.setCustomerUserId("user-42");
        print("customer user id", Apptimize.getCustomerUserId());
        // Only whether an id exists is printed, because a new random id is made on a device's
        // first run and the test could not match its text.
        print("device id set", Apptimize.getDeviceId() != null);
        print("app version", Apptimize.getAppVersion());

        print("test infos", Apptimize.getTestInfo());
        print("test history", Apptimize.getTestHistory());
    }

    @Override
    protected void onDestroy() {
        // Going offline comes before shutdown, so the SDK is offline while it shuts down.
        Apptimize.setOffline(true);
        print("offline", true);
        Apptimize.shutdown();
        print("shut down", true);
        // The test requires "shut down: true" to be the final line, so nothing may print after it.
        super.onDestroy();
    }
}
