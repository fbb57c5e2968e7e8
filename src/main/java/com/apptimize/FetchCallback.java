package com.apptimize;

import java.util.Set;

/**
 * Result of one URL-set fetch: the set fetched for a URL, or the failure for it.
 */
interface FetchCallback {
    /**
     * Success path for url. values is the set fetched for it.
     */
    void onFetchComplete(String url, Set<String> values);

    /**
     * Failure path for url. No set is delivered.
     */
    void onFetchFailed(String url);
}
