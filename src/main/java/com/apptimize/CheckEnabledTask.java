/*
 * Sets the caller's AtomicBoolean to false when the SDK is neither enabled nor verbose, when
 * sdkSwitch exists and is off, or when bootstrap reports it is configured. Otherwise the flag
 * keeps its earlier value, so the caller's initial value acts as the default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class CheckEnabledTask extends Describable
{
    final AtomicBoolean returnValue;
    
    CheckEnabledTask(final AtomicBoolean returnValue) {
        super();
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        if (!ApptimizeBootstrap.isEnabledOrVerbose() || (Apptimize.sdkSwitch != null && !Apptimize.sdkSwitch.isEnabled()) || ApptimizeBootstrap.isConfigured()) {
            this.returnValue.set(false);
        }
    }
}
