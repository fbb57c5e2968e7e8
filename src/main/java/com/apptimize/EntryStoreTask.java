/*
 * With the network up, it makes sure the uploader's handler exists and processes the record now.
 * Otherwise the entry and its priority are deferred on the owner's connected object under a fixed
 * key.
 */
package com.apptimize;

/**
 * A Runnable to store an entry
 */
class EntryStoreTask extends Describable {
    final EventUploader uploader;
    final BaseBuilder entryToAddBuilder;
    final RecordPriority entryStoreFlushing;
    private final static String entryKey = "".intern();

    EntryStoreTask(final EventUploader uploader, final BaseBuilder entryToAddBuilder, final RecordPriority entryStoreFlushing) {
        this.uploader = uploader;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        final INetworkStatusChecker netCheck = this.uploader.owner.environment.getNetworkStatusChecker();
        if (netCheck.isNetworkAvailable()) {
            EventUploader.runEnsureHandler(this.uploader);
            EventUploader.runProcessRecord(this.uploader, entryToAddBuilder, entryStoreFlushing);
            // When shortCircuit is set, an entry that was just processed falls through and is
            // deferred as well.
            if (!ControlFlags.shortCircuit) {
                return;
            }
        }
        // Reached with no network, or after processing when shortCircuit is set.
        this.uploader.owner.connected.deferEntry(entryKey, entryToAddBuilder, entryStoreFlushing);
    }
}
