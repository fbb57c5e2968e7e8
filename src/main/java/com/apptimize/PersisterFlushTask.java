/*
 * Gets the network checker from the config context at run time, so the check reflects the state
 * when the task runs, not when it was created.
 */
package com.apptimize;

/**
 * Flushes the persister if the network is available
 */
final class PersisterFlushTask extends Describable {
    final ConfigContext env;
    final EventBuffer persister;

    PersisterFlushTask(final ConfigContext env, final EventBuffer persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        final INetworkStatusChecker netCheck = this.env.getNetworkStatusChecker();
        if (!netCheck.isNetworkAvailable()) {
            return;
        }
        this.persister.flush();
    }
}
