package com.apptimize;

/**
 * Detail of a PERSISTENCE error report: the setting whose value could not be serialised, and why.
 */
class ErrorCallback {
    final PersistentSettings settings;
    final SettingEntry<?> entry;
    final Exception cause;

    ErrorCallback(PersistentSettings settings, SettingEntry<?> entry, Exception cause) {
        this.settings = settings;
        this.entry = entry;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // Shows the entry's key and the cause, not the value that failed to serialise.
        return SettingEntry.getReader(entry).getKey() + ": " + cause;
    }
}
