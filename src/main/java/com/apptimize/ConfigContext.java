package com.apptimize;

/**
 * The SDK context: holds the error reporter, the socket and timer factory, and the per-process controller,
 * and hands them to the parts of the SDK.
 */
final class ConfigContext {
    private final ErrorReporter errorReporter;
    private final TimerFactory propertyStore;
    private final ApptimizeController controller;
    /**
     * Volatile because it is set after construction and may be read from other threads.
     */
    private volatile PersistentStateCache stateCache;
    /**
     * The clock, dispatcher and runtime are created once per context and shared by every caller.
     */
    private final Clock clock = new Clock();
    private final MainDispatcher dispatcher = new MainDispatcher();
    private final SdkRuntime runtime = new SdkRuntime();

    ConfigContext(ErrorReporter errorReporter, TimerFactory propertyStore, ApptimizeController controller) {
        this.errorReporter = errorReporter;
        this.propertyStore = propertyStore;
        this.controller = controller;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /** The timer factory. */
    TimerFactory getScheduler() {
        return propertyStore;
    }

    /** The crash guard whose isEnabled() allows persistence; set by the facade once it is built. */
    PersistentStateCache getConfig() {
        // Returns null until setConfig has been called.
        return stateCache;
    }

    void setConfig(PersistentStateCache stateCache) {
        this.stateCache = stateCache;
    }

    /** The device's network status. */
    INetworkStatusChecker getNetworkStatusChecker() {
        // A new checker is built on each call.
        return new NetworkStatusChecker(controller);
    }

    /** The source of the current time. */
    Clock getClock() {
        return clock;
    }

    /** The thread the experiment manager keeps its lifecycle count on. */
    MainDispatcher getDispatcher() {
        return dispatcher;
    }

    /** Where the config engine runs its tasks. */
    SdkRuntime getRuntime() {
        return runtime;
    }

    /** The per-process controller that carries state changes to the other processes. */
    ApptimizeController eventDispatcher() {
        return controller;
    }
}
