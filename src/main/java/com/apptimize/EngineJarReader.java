package com.apptimize;

/**
 * Stand-in for the reader of the embedded hook-engine jars. Those jars are hidden resources: nothing is decoded,
 * and every jar reads as empty.
 */
final class EngineJarReader {
    private EngineJarReader() {
    }

    static byte[] read(String encoded) {
        // The encoded argument is ignored; every call returns a new zero-length array.
        return new byte[0];
    }
}
