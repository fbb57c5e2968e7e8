/*
 * Adapts a JSON response callback to a MetadataSync by forwarding each outcome to the matching
 * handler. The shared success flag is set to true for a response, a not-modified answer and an
 * offline result. It is left untouched on failure, so the caller can tell a failed fetch apart.
 * Only a full response passes on the connection and the stored urlsHash.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class MetadataFetchCallback implements ResponseCallback<JSONObject>
{
    final MetadataSync sessionTracker;
    final AtomicBoolean success;
    final String urlsHash;

    MetadataFetchCallback(MetadataSync sessionTracker, AtomicBoolean success, String urlsHash) {
        this.sessionTracker = sessionTracker;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject object, HttpURLConnection connection)
    {
        success.set(true);
        sessionTracker.handleResponse(object, connection, urlsHash);
    }

    @Override
    public void onFailure()
    {
        sessionTracker.handleFailure();
    }

    @Override
    public void onNotModified()
    {
        success.set(true);
        sessionTracker.handleNotModified();
    }

    @Override
    public void onOffline()
    {
        success.set(true);
        sessionTracker.handleOffline();
    }
}
