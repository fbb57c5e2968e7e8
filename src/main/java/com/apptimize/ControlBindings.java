package com.apptimize;

/**
 * Binding module that ScreenTracker registers; it adds no bindings in this build.
 */
class ControlBindings {
    /**
     * Leaves the registry as it is.
     */
    static void register(PropertyRegistry registry) {
    }
}
