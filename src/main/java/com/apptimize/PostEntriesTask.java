/*
 * Sends one batch through the uploader: the handler is ensured first, then uploadBatch gets the
 * entry list and the connection given at construction.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * A Runnable to POST a batch of entries
 */
class PostEntriesTask extends Describable {
    final EventUploader uploader;
    final List postedEntries;
    final HttpURLConnection connection;

    PostEntriesTask(final EventUploader uploader, final List postedEntries, final HttpURLConnection connection) {
        this.uploader = uploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run() {
        // Runs before uploadBatch so the upload finds the handler already set up.
        EventUploader.runEnsureHandler(this.uploader);
        this.uploader.uploadBatch(this.postedEntries, this.connection);
    }
}
