package com.apptimize;

/**
 * An integration that wants to read the experiment manager's tests: it is handed a HookReceiver.
 */
interface HookRegistrar {
    /**
     * The receiver asks the manager on every read, so the tests it gives can change after
     * registration.
     */
    void register(HookReceiver receiver);
}
