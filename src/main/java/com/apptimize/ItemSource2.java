/*
 * Supplies a list of VariantAttributes, either live from an ActivityViewHelper or from a fixed
 * list copied at construction; getItems prefers the helper whenever one is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSource2
{

    public ItemSource2(ActivityViewHelper adapter, List<VariantAttributes> items) {
        this.source = adapter;
        // The list is copied, so later changes to the caller's list are not seen here; null stays
        // null.
        this.items = (items == null) ? null : new ArrayList( items );
    }

    public static ItemSource2 ofSource(ActivityViewHelper adapter) {
        return new ItemSource2(adapter, null);
    }

    public static ItemSource2 ofItems(List<VariantAttributes> items) {
        return new ItemSource2(null, items);
    }

    public ActivityViewHelper getSource() {
        return source;
    }

    public List<VariantAttributes> getItems() {
        if (source != null) {
            return source.getProperties();
        }
        else {
            return items;
        }
    }

    private final ActivityViewHelper source;

    private final List<VariantAttributes> items;
}
