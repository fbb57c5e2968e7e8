package com.apptimize;

/**
 * Log tags shared by several classes.
 */
final class LogTags {
    /**
     * Uses UrlSetPrefetcher's class name, so sync log lines share that tag.
     */
    static final String SYNC = UrlSetPrefetcher.class.getSimpleName();
    static final String TARGETING = TargetingRule.TAG;

    private LogTags() {
    }
}
