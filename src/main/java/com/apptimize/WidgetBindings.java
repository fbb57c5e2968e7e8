package com.apptimize;

/**
 * Binding module that ScreenTracker registers; it adds no bindings in this build.
 */
class WidgetBindings {
    /**
     * Does nothing with the registry, so any number of calls is harmless.
     */
    static void register(PropertyRegistry registry) {
    }
}
