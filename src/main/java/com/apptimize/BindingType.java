package com.apptimize;

/**
 * The kind of value a view property binding carries, as reported to the dashboard.
 */
enum BindingType {
    INTEGER,
    BOOLEAN,
    /**
     * The order of the constants fixes their ordinal values, so add new kinds after VIEW_PROPERTY.
     */
    TEXT,
    VALUE,
    VIEW_PROPERTY;

    static int loopBreak;
}
