/*
 * Calls the one stored listener with the variant's experiment name, its variant name and the
 * first-run flag.
 */
package com.apptimize;

/*
 * A Runnable to notify listeners that an experiment has run
 */
class ExperimentRunNotifyTask extends Describable {
    final ExperimentManager manager;
    /**
     * Run calls this listener directly and does not look one up at run time.
     */
    final Apptimize.OnExperimentRunListener listenerCopy;
    final Variant variant;
    /**
     * Passed through as the third argument of onExperimentRun.
     */
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager manager, Apptimize.OnExperimentRunListener listenerCopy, Variant variant, boolean firstRun) {
        this.manager = manager;
        this.listenerCopy = listenerCopy;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.listenerCopy.onExperimentRun(this.variant.getExperimentName(), this.variant.getVariantName(), this.firstRun);
    }
}
