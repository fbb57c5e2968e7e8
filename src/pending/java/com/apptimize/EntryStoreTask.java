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
        final INetworkStatusChecker netCheck = this.uploader.client.environment.getNetworkStatusChecker();
        if (netCheck.isNetworkAvailable()) {
            this.uploader.flush();
            this.uploader.flushBuilder(entryToAddBuilder, entryStoreFlushing);
            if (!ControlFlags.shortCircuit) {
                return;
            }
        }
        this.uploader.client.connected.deferEntry(entryKey, entryToAddBuilder, entryStoreFlushing);
    }
}
