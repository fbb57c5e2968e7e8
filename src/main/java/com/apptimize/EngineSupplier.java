/*
 * Builds a ConfigContext from a new error reporter, timer factory and controller sharing that
 * reporter, and registers it with PreferenceStore before returning it.
 */
package com.apptimize;

final class EngineSupplier extends ValueSource<ConfigContext> {
    @Override
    public ConfigContext get() {
        ErrorReporter hub = new ErrorReporter();
        TimerFactory store = new TimerFactory();
        ApptimizeController controller = new ApptimizeController(hub);
        ConfigContext engine = new ConfigContext(hub, store, controller);
        PreferenceStore.init(engine);
        return engine;
    }
}
