/*
 * Applies the offline setting carried by a SetOfflineRequest to connectivity, to a static offline
 * flag and to the reporting client. It logs the change, then sets connectivity offline if
 * connectivity exists, or else records the value in Apptimize.offlineFlag for later. The reporting
 * client is disabled while offline and enabled otherwise.
 */
package com.apptimize;

class SetOfflineTask extends Describable
{
    private static final String[] messages = { unmask(""), unmask(""), unmask("") };
    final SetOfflineRequest owner;
    
    SetOfflineTask(final SetOfflineRequest owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        final int verboseFlag = Apptimize.verboseFlag;
        // When sdkSwitch.log returns true, the task stops before any state changes.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, SetOfflineTask.messages[1])) {
            return;
        }
        if (this.owner.offline) {
            ApptimizeLog.infoForced(Apptimize.TAG, SetOfflineTask.messages[0]);
            // With verboseFlag set, going offline logs both messages, while going online logs only
            // the second.
            if (verboseFlag != 0) {
                ApptimizeLog.infoForced(Apptimize.TAG, SetOfflineTask.messages[2]);
            }
        }
        else {
            ApptimizeLog.infoForced(Apptimize.TAG, SetOfflineTask.messages[2]);
        }
        if (Apptimize.connectivity != null) {
            Apptimize.connectivity.setOffline(this.owner.offline);
            // When connectivity exists, offlineFlag is written only if verboseFlag is nonzero.
            // When connectivity is missing, offlineFlag always receives the value.
            if (verboseFlag != 0) {
                Apptimize.offlineFlag = this.owner.offline;
            }
        }
        else {
            Apptimize.offlineFlag = this.owner.offline;
        }
        if (Apptimize.readyInternal != null) {
            final EventReportingClient callback = Apptimize.readyInternal.getReportingClient();
            if (callback != null) {
                // Passing the flag straight through keeps the reporting client disabled exactly
                // while offline.
                callback.setDisabled(this.owner.offline);
            }
        }
    }

    // Stored strings are XOR-masked with a five-step key and unmasked at class load.
    private static String unmask(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
