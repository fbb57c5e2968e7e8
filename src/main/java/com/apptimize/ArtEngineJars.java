package com.apptimize;

/**
 * One of the hidden hook-engine jars, held as blanked encoded strings: each part gives nothing here.
 */
final class ArtEngineJars {
    private ArtEngineJars() {
    }

    /**
     * All four accessors return the same value here, whatever the architecture.
     */
    static String x86() {
        return "";
    }

    static String arm64() {
        return "";
    }

    static String arm() {
        return "";
    }

    static String x86_64() {
        return "";
    }
}
