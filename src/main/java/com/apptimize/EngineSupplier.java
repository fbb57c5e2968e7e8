package com.apptimize;

final class EngineSupplier extends ValueSource<ConfigContext> {
    @Override
    public ConfigContext get() {
        EventManager hub = new EventManager();
        PropertyStore store = new PropertyStore();
        ApptimizeController controller = new ApptimizeController(hub);
        ConfigContext engine = new ConfigContext(hub, store, controller);
        PreferenceStore.init(engine);
        return engine;
    }
}
