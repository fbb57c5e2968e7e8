/*
 * Builds, once at class load, a table from each LogLevel ordinal to a case number from 1 to 5 that
 * a switch over log levels can use.
 */
package com.apptimize;

/**
 * Maps each log level's ordinal to its case number in a switch over the levels.
 */
class LogLevelIndex {
    /**
     * Has one slot per level; any slot not assigned below keeps 0.
     */
    static final int[] byOrdinal = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each assignment has its own try, so a missing constant's NoSuchFieldError is swallowed
        // and the other entries are still set.
        try {
            byOrdinal[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            byOrdinal[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            byOrdinal[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            byOrdinal[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            byOrdinal[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
