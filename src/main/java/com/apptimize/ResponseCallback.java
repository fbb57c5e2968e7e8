/*
 * Callback for an HTTP request's outcome: failure, success with response and connection, not
 * modified, or offline.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ResponseCallback<T> {
    void onFailure();
    void onSuccess(final T response, final HttpURLConnection connection);
    void onNotModified();
    void onOffline();
}
