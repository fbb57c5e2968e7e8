/*
 * Registers the fetched variable and hands the result back through a shared AtomicReference, so a
 * caller on another thread can read it once the task has run. After registering, it asks the
 * reporting client, when one exists, to send variables. When sdkSwitch exists and its log call
 * returns true, the unregistered variable is stored instead, and registration and reporting are
 * skipped.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask extends Describable {

    final ApptimizeVarFetch fetch;
    final AtomicReference returnValue;

    ReturnValueTask(ApptimizeVarFetch fetch, AtomicReference returnValue) {
        this.fetch = fetch;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
            returnValue.set(fetch.apptimizeVar);
            return;
        }
        ApptimizeVar avReturn = VarRegistry.register(fetch.apptimizeVar);
        if(Apptimize.readyInternal!= null) {
            EventReportingClient eventReportingClient = Apptimize.readyInternal.getReportingClient();
            if(eventReportingClient != null) eventReportingClient.sendVariables();
        }
        returnValue.set(avReturn);
    }

    private final static String logTag =  "";
}
