/*
 * Abstract contract for a service connection: lifecycle control, timestamped message and event
 * logging, process id, listener setup and binding.
 */
package com.apptimize;

abstract class ServiceLink {
    abstract void start();
    abstract void pause();
    abstract void stop();
    abstract void logMessage(String tag, String message, long time, Object[] args);
    abstract void logEvent(String tag, String eventName, long time, Object[] args);
    abstract int getPid();
    abstract void setListener(StateListener listener);
    abstract void bindService();
}
