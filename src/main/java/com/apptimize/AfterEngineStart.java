package com.apptimize;

/**
 * The step that runs once the hook engine has started; this tree has nothing more to start there.
 */
final class AfterEngineStart {
    /**
     * Only the static step is used; no instance is made.
     */
    private AfterEngineStart() {
    }

    static void run() {
    }
}
