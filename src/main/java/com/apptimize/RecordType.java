package com.apptimize;

/**
 * The kinds of event record that the builders make.
 */
enum RecordType {
    /**
     * Records store the ordinal, so reordering or inserting constants changes how stored records
     * read.
     */
    ATTRIBUTES,
    EVENT,
    SESSION,
    SESSION_ID,
    QUOTA,
    GAP,
    BATCH
}
