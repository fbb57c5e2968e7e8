package com.apptimize;

/**
 * The SDK's on/off state as the facade's calls see it: the SDK is off on this device once the service process has
 * disabled it, or while the crash guard blocks the device (and the server has not enabled it); then a call stops and
 * says so in the log.
 */
final class SdkSwitch {
    private final PersistentStateCache guard;
    /**
     * volatile, so a disable made on one thread is seen by calls on any other.
     */
    private volatile boolean disabled;

    SdkSwitch(PersistentStateCache guard) {
        this.guard = guard;
    }

    /** Whether the SDK runs on this device. */
    boolean isEnabled() {
        // Once disable() has run, the guard no longer matters. Nothing in this class clears the
        // flag, so the SDK stays off.
        return !disabled && (guard.isEnabled() || guard.isActive());
    }

    void disable() {
        disabled = true;
    }

    /** True when the SDK is off: the call stops, and the message is logged at the level. */
    boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        // false means the call goes on; nothing is logged while the SDK is enabled.
        if (isEnabled()) {
            return false;
        }
        switch (level) {
            case VERBOSE:
                ApptimizeLog.verbose(tag, message);
                break;
            case DEBUG:
                ApptimizeLog.debug(tag, message);
                break;
            case INFO:
                ApptimizeLog.info(tag, message);
                break;
            case WARNING:
                ApptimizeLog.warning(tag, message);
                break;
            // ERROR and any other level are logged as errors.
            default:
                ApptimizeLog.error(tag, message);
                break;
        }
        return true;
    }
}
