package com.apptimize;

/**
 * The hidden hook-engine jars for Dalvik, held as blanked encoded strings: each part gives nothing here.
 */
final class DalvikEngineJars {
    /**
     * Not instantiable; only the static accessors are used.
     */
    private DalvikEngineJars() {
    }

    static String arm() {
        return "";
    }

    static String x86() {
        return "";
    }
}
