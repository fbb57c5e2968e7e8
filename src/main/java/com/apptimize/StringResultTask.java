/*
 * Fetches the device id on the SDK dispatcher into the shared AtomicReference. It leaves the
 * reference unset when the switch's log call returns true or when the SDK is not ready.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for DeviceIdSource: stores this device's id.
 */
class StringResultTask extends Describable {
    private static final String[] messages = { "", "" };
    final DeviceIdSource owner;
    final AtomicReference<String> value;

    StringResultTask(final DeviceIdSource owner, final AtomicReference<String> value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        // readyInternal is null until the SDK is ready, and in that case the reference is left as
        // it was.
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        value.set(Apptimize.readyInternal.getDeviceId());
    }
}
