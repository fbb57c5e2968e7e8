/*
 * Reads the app version into an AtomicReference that the caller supplies, so the caller can
 * collect the result after the task runs. When sdkSwitch exists and its log call returns true, the
 * task stores an empty string and stops. Otherwise a missing readyInternal logs an error and
 * leaves the reference unchanged. When readyInternal is present, its getAppVersion result is
 * stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AppVersionTask extends Describable
{
    private static final String[] messages = { unmask(""), unmask("") };
    final AtomicReference returnValue;
    final AppVersionSource owner;
    
    /**
     * The caller keeps returnValue and reads it after run. The owner argument is stored but never
     * read by run.
     */
    AppVersionTask(final AppVersionSource owner, final AtomicReference returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, AppVersionTask.messages[1])) {
            this.returnValue.set("");
            return;
        }
        // Without readyInternal there is nothing to ask, so the reference keeps whatever value it
        // already held, which may be null.
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, AppVersionTask.messages[0]);
            return;
        }
        this.returnValue.set(Apptimize.readyInternal.getAppVersion());
    }

    // Stored strings are XOR-masked with a five-step key and unmasked at class load.
    private static String unmask(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pool's canonical String, so equal results share one instance.
        return new String(chars).intern();
    }
}
