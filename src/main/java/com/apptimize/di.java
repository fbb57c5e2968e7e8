package com.apptimize;

/**
 * The step that runs before each hook-engine jar loads; this tree has nothing to prepare there.
 */
final class di {
    private di() {
    }

    static void a(ConfigContext config) {
    }
}
