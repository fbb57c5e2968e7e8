/*
 * A component list that starts with the given root at index 0 and also keeps that root and its
 * ScreenTracker as fields.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList2 extends ArrayList<VariantAttributes> {
    final VariantAttributes rootComponent;
    final ScreenTracker screenTracker;

    ComponentList2(ScreenTracker screenTracker, VariantAttributes rootComponent) {
        this.screenTracker = screenTracker;
        this.rootComponent = rootComponent;

        this.add(rootComponent);
    }
}
