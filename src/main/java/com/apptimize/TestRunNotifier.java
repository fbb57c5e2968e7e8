/*
 * A task that calls the app's OnTestRunListener with one test's info and whether the user was
 * enrolled in a variation.
 */
package com.apptimize;

/**
 * Tells the app's test-run listener that a test ran, with its test info.
 */
class TestRunNotifier extends Describable {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo info;
    final boolean enrolledInVariation;

    TestRunNotifier(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo info,
                    boolean enrolledInVariation) {
        this.manager = manager;
        this.listener = listener;
        this.info = info;
        this.enrolledInVariation = enrolledInVariation;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this task, and an exception from the listener
        // propagates to that caller.
        listener.onTestRun(info, enrolledInVariation);
    }
}
