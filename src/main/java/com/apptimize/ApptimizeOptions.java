package com.apptimize;

/**
 * The options an app passes to the SDK at setup: device name, metadata wait, and the log level scale.
 */
public class ApptimizeOptions {
    String deviceName;
    /**
     * Boxed, so null can stand for not waiting at all.
     */
    Long updateMetaDataTimeout;

    /** The levels of the SDK's log, lowest first. */
    public enum LogLevel {
        /**
         * Keep this declaration order: the enum ordinals follow it, with the lowest severity
         * first.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /** The severity label sent with a remote log entry. */
        public String getTag() {
            // The label is the constant's name, so renaming a constant changes the label that is
            // sent.
            return name();
        }
    }

    /** The device name shown in the dashboard, or null for the default one. */
    public String getDeviceName() {
        return deviceName;
    }

    /** Sets the device name shown in the dashboard. */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** How long setup waits for metadata, in milliseconds, or null not to wait. */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    /** Sets how long setup waits for metadata, in milliseconds. */
    public void setUpdateMetaDataTimeout(Long updateMetaDataTimeout) {
        this.updateMetaDataTimeout = updateMetaDataTimeout;
    }
}
