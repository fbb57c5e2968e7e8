/*
 * Runs tasks at once on the calling thread for both syncLater and syncNow, ignoring the config.
 */
package com.apptimize;

public class RunnableDispatcher implements DispatchListener {
    @Override
    public void syncLater(final VersionedConfig config, final Describable task) {
        task.run();
    }

    @Override
    public void syncNow(final VersionedConfig config, final Describable task) {
        task.run();
    }
}
