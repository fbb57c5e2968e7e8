package com.apptimize;

/**
 * Detail of a CHECKSUM_MISMATCH report: the shared state, the process whose copy differs, and both checksums.
 */
final class ChecksumErrorDetails {
    final ChecksumLogTask task;
    final String processName;

    ChecksumErrorDetails(ChecksumLogTask task, String processName) {
        this.task = task;
        this.processName = processName;
    }

    @Override
    public String toString() {
        // The checksums are read from the owner at print time, so later changes to them show here.
        return task.owner.name + " in " + processName + ": " + task.owner.msgChecksum + " != " + task.owner.myChecksum;
    }
}
