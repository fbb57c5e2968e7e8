/*
 * Logs a warning with the owner's name, the current process name and both checksums, then reports
 * a checksum-mismatch error to the owner's client hub.
 */
package com.apptimize;

class ChecksumLogTask extends Describable {
    final ChecksumMismatchTask owner;

    private final static String checksumFormat = "".intern();

    ChecksumLogTask(final ChecksumMismatchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The process name is looked up once, so the log line and the error details share the same
        // value.
        final String procName = AppEnvironment.getCurrentProcessName(this.owner.client.context);
        ApptimizeLog.warning(SessionClient.TAG, String.format(ChecksumLogTask.checksumFormat, this.owner.name, procName, this.owner.msgChecksum, this.owner.myChecksum));
        this.owner.client.hub.report(ErrorCode.CHECKSUM_MISMATCH, new ChecksumErrorDetails(this, procName));
    }
}
