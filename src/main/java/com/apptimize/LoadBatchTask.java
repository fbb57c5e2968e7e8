/*
 * When run, asks the image loader to load the given URI as part of the numbered batch.
 */
package com.apptimize;

import java.net.URI;

class LoadBatchTask extends Describable
{
    LoadBatchTask(ImageLoader owner, URI uri, int batchNumber) {
        this.owner = owner;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        owner.loadBatch(uri, batchNumber);
    }

    final ImageLoader owner;
    final URI uri;
    final int batchNumber;
}
