package com.apptimize;

/**
 * Opaque flag read by KeyValueRecord.appendTo; always false.
 */
final class RecordFlags {
    static boolean rebuildArray;

    /**
     * No instances.
     */
    private RecordFlags() {
    }
}
