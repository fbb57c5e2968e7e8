/*
 * Runs a metadata sync with a bounded retry while the network is up. A failed sync is logged and
 * handled, and finishSync ends every pass that gets past the network check.
 */
package com.apptimize;

/**
 * A Runnable that tries to sync up to twice and handles the failure if neither attempt succeeds
 */
class ConfigRetryTask extends Describable {
    final ConfigContext env;
    final MetadataSync tracker;

    private final static String retryLogMessage = "".intern();

    ConfigRetryTask(final MetadataSync tracker, final ConfigContext env) {
        this.tracker = tracker;
        this.env = env;
    }

    @Override
    public void run() {
        boolean flagged = ApptimizeEntryPoint.retryFlag;
        final INetworkStatusChecker netCheck = this.env.getNetworkStatusChecker();
        // With no network the task returns at once, so neither handleSyncFailure nor finishSync is
        // called.
        if (!netCheck.isNetworkAvailable()) {
            return;
        }
        boolean synced = false;
        // With retryFlag false, a failed first trySync gets one more try and a success stops the
        // loop. With retryFlag true, the loop ends after one attempt.
        for (int index = 0; index < 2; ++index) {
            if (this.tracker.trySync()) {
                synced = true;
                if (!flagged) break;
            }
            if (!flagged) continue;
            break;
        }
        if (!synced) {
            ApptimizeLog.warning(MetadataSync.TAG, ConfigRetryTask.retryLogMessage);
            this.tracker.handleSyncFailure();
        }
        this.tracker.finishSync();
    }
}
