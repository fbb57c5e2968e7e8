/*
 * List of VariantAttributes bound to a ScreenTracker that, once constructed, holds rootComponent
 * at index 0.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList
extends ArrayList<VariantAttributes> {
    final ScreenTracker outer;
    final VariantAttributes rootComponent;

    ComponentList(ScreenTracker outer, VariantAttributes rootComponent) {
        this.outer = outer;
        this.rootComponent = rootComponent;
        this.add(this.rootComponent);
    }

}
