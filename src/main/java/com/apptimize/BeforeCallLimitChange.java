package com.apptimize;

/**
 * The task run before the engine's call limit changes; this tree has nothing to do there.
 */
final class BeforeCallLimitChange extends Describable {
    /**
     * Does nothing, so running it has no effect and cannot throw.
     */
    @Override
    public void run() {
    }
}
