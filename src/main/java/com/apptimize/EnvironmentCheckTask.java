/*
 * Calls the watcher's target with onNetworkAvailable only if the checker reports the network up
 * and a target is set; otherwise it does nothing.
 */
package com.apptimize;

class EnvironmentCheckTask extends Describable {
    final EnvironmentWatcher owner;
    final ConfigContext env;

    EnvironmentCheckTask(final EnvironmentWatcher owner, final ConfigContext env) {
        this.owner = owner;
        this.env = env;
    }

    @Override
    public void run() {
        final INetworkStatusChecker netCheck = this.env.getNetworkStatusChecker();
        if (!netCheck.isNetworkAvailable()) {
            return;
        }
        if (this.owner.target != null) this.owner.target.onNetworkAvailable();
    }
}
