/*
 * Shuts down SDK components in a fixed order: it flushes the tracker, shuts down readyInternal's
 * manager, closes its reporting client, shuts down its platform state, and finally stops the
 * watchdog. Each step is skipped when its object is null, so shutdown can run when only some
 * components exist.
 */
package com.apptimize;

final class ShutdownTask extends Describable
{
    @Override
    public void run() {
        if (Apptimize.tracker != null) {
            Apptimize.tracker.flushAll();
        }
        if (Apptimize.readyInternal != null) {
            if (Apptimize.readyInternal.getManager() != null) {
                Apptimize.readyInternal.getManager().shutdown();
            }
            final EventReportingClient callback = Apptimize.readyInternal.getReportingClient();
            if (callback != null) {
                callback.close();
            }
            final ApptimizeController platformState = Apptimize.readyInternal.getPlatformState();
            if (platformState != null) {
                platformState.shutdown();
            }
        }
        if (Apptimize.watchdog != null) {
            Apptimize.watchdog.stop();
        }
    }
}
