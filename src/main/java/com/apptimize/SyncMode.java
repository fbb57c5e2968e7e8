package com.apptimize;

/**
 * How a URL-set prefetch treats failures: SILENT never calls back after one, CALLBACK_ON_ERROR warns and still
 * counts the fetch, so the completion callback runs.
 */
enum SyncMode {
    /**
     * A failure ends the prefetch without a callback.
     */
    SILENT,
    /**
     * A failure is warned about but counted, so the completion callback still runs.
     */
    CALLBACK_ON_ERROR
}
