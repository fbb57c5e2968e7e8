/*
 * Fetches the customer user id from the ready SDK's manager on the SDK dispatcher and stores it in
 * the shared AtomicReference. It returns without storing when the switch's log call returns true
 * or when the SDK is not ready.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for CustomerUserIdSource: stores the customer user id that the SDK holds.
 */
class StringValueTask extends Describable {
    private static final String[] messages = { "", "" };
    final CustomerUserIdSource owner;
    final AtomicReference<String> value;

    StringValueTask(final CustomerUserIdSource owner, final AtomicReference<String> value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        // If the manager gives a null id, null is stored.
        value.set(Apptimize.readyInternal.getManager().getCustomerUserId());
    }
}
