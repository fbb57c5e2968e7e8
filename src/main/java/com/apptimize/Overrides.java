package com.apptimize;

/**
 * Developer overrides of SDK behaviour, off by default.
 */
final class Overrides {
    /** Keep the cache directory on external storage instead of the app's own cache. */
    static boolean useExternalStorage;

    /** Make ActivityDispatcher throw when a view task runs outside its running thread. */
    static boolean strictThreadChecks;

    /** Write the developer-mode trace file (Analytics). */
    static boolean enabled;

    /** Format of the URL of a raw request (request path, random number, extra part) instead of the built-in one. */
    static String requestIdFormat;

    /** Log the debug messages of view properties that a view does not have (SilentBindingException). */
    static boolean verbose;

    /** Check a view property's setter calls for re-entry and duplicates (DuplicateCallDetector). */
    static boolean detectDuplicates;

    /**
     * No instances. Each field is process-wide, and a change affects every later reader.
     */
    private Overrides() {
    }
}
