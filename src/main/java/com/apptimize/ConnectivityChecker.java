package com.apptimize;

/**
 * The SDK's offline switch: while offline, NetworkClient skips every request; going back online tells the watcher.
 */
class ConnectivityChecker {
    private boolean offline;
    private EnvironmentWatcher watcher;

    synchronized boolean isOffline() {
        return offline;
    }

    void setOffline(boolean offline) {
        EnvironmentWatcher backOnline;
        synchronized (this) {
            // Only a change from offline to online picks the watcher; staying online, or having no
            // watcher, checks nothing.
            backOnline = this.offline && !offline ? watcher : null;
            this.offline = offline;
        }
        // check() runs outside the lock, so this checker's lock is not held while the watcher
        // works.
        if (backOnline != null) {
            backOnline.check();
        }
    }

    synchronized void setWatcher(EnvironmentWatcher watcher) {
        this.watcher = watcher;
    }
}
