/*
 * List of variant attributes whose first element is the root component. It also keeps references
 * to that root and to the screen tracker.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<VariantAttributes> {
	final VariantAttributes rootComponent;
	final ScreenTracker screenTracker;

	RootComponentList(ScreenTracker screenTracker, VariantAttributes rootComponent) {
		this.screenTracker = screenTracker;
		this.rootComponent = rootComponent;
		add(rootComponent);
	}
}
