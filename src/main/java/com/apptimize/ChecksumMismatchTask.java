/*
 * Holds one checksum mismatch (a name, the message's checksum and the local checksum) and, when
 * run, hands a ChecksumLogTask to SafeRunner under the session client's tag.
 */
package com.apptimize;

class ChecksumMismatchTask extends Describable {
    final SessionClient client;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatchTask(final SessionClient client, final String name, final long msgChecksum, final long myChecksum) {
        this.client = client;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        SafeRunner.run(SessionClient.TAG, new ChecksumLogTask(this));
    }
}
