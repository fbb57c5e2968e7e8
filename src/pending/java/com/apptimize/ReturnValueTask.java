package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask extends DebugFlags {

    final ApptimizeVarFetch fetch;
    final AtomicReference returnValue;

    ReturnValueTask(ApptimizeVarFetch fetch, AtomicReference returnValue) {
        this.fetch = fetch;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.logger != null && Apptimize.logger.logAndCheck(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.verbose, logTag)) {
            returnValue.set(fetch.apptimizeVar);
            return;
        }
        ApptimizeVar avReturn = VarRegistry.register(fetch.apptimizeVar);
        if(Apptimize.experimentManager!= null) {
            EventReportingClient eventReportingClient = Apptimize.experimentManager.getEventReportingClient();
            if(eventReportingClient != null) eventReportingClient.sendVariables();
        }
        returnValue.set(avReturn);
    }

    private final static String logTag =  "";
}
