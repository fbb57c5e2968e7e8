/*
 * Declares two getters for TargetingRule lists: all items and visible ones.
 */
package com.apptimize;

import java.util.List;

public interface ItemSource {
    List<TargetingRule> getItems();

    List<TargetingRule> getVisibleItems();
}
