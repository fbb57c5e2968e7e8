package com.apptimize;

/**
 * How urgently a stored record should be uploaded: HIGH asks for an upload right away.
 */
enum RecordPriority {
    /**
     * NORMAL leaves the record for a later upload.
     */
    NORMAL,
    HIGH
}
