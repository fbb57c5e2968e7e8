/*
 * Defers one fetched config to the experiment manager: when run, it passes the stored config, URL
 * hash, etag and force flag to applyFetchedTest without changing them.
 */
package com.apptimize;

class ConfigFetchTask extends Describable {
    final ExperimentManager manager;
    final ExperimentConfig metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    ConfigFetchTask(ExperimentManager manager, ExperimentConfig metaData, String urlHash, String etag, boolean force) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        this.manager.applyFetchedTest(this.metaData, this.urlHash, this.etag, this.force);
    }
}
