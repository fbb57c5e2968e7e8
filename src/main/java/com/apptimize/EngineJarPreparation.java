package com.apptimize;

/**
 * The step that runs before each hook-engine jar loads; this tree has nothing to prepare there.
 */
final class EngineJarPreparation {
    private EngineJarPreparation() {
    }

    /**
     * The body is empty and the config is not read.
     */
    static void prepare(ConfigContext config) {
    }
}
