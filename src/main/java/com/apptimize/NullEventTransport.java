/*
 * A ServiceLink that reaches no other process: it reports pid 0, ignores binding, messages, pause
 * and stop, flushes the app key's shared snapshot on each event, and on start notifies the
 * listener if one is set.
 */
package com.apptimize;

class NullEventTransport extends ServiceLink {
    private ApptimizeController manager;
    private StateListener listener = null;

    public NullEventTransport(ApptimizeController manager) {
        this.manager = manager;
    }

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void bindService() {

    }

    @Override
    public void logEvent(String applicationKey, String eventName, long time, Object[] args) {
        // Only the key is used; event name, time and args are dropped.
        SharedStateLink handler = manager.getHandler(applicationKey);
        SharedState snapshot = handler.getSnapshot();
        snapshot.flush();
    }

    @Override
    public void logMessage(String applicationKey, String messageName, long time, Object[] args) {

    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }
}
