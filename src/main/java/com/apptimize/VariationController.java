package com.apptimize;

/**
 * Task that chooses the variation method for a code-block experiment; it queues SetVariationTask on the dispatcher.
 */
final class VariationController extends Describable {
    final String experimentName;
    final String variationMethodName;

    VariationController(final String experimentName, final String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        // Does not set the variation itself. The queued task does it later and reads the names
        // from this controller.
        TaskDispatcher.enqueue(new SetVariationTask(this));
    }
}
