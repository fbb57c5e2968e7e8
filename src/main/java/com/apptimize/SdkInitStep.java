package com.apptimize;

/**
 * The dispatcher-thread half of SdkInitTask: builds the SdkInitializer from the task's arguments and runs the start
 * sequence.
 */
final class SdkInitStep extends Describable {
    final SdkInitTask owner;

    SdkInitStep(SdkInitTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Each run builds a new SdkInitializer, so its fields start empty every time.
        new InitSequenceTask(new SdkInitializer(owner)).run();
    }
}
