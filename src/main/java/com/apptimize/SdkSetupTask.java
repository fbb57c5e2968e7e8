/*
 * Resets the session cache and the offline flag, then, when readyInternal exists, reinitializes
 * its stores. If the owning ReSetupTask asks for setup again, it rebuilds the init inputs and
 * calls Apptimize.initialize. The rebuild reads a persisted value through AppEnvironment, records
 * the developer-mode flag, and builds a fresh NetworkClient and ConfigState from the current
 * properties. A ConfigurationException during the rebuild is logged and the task ends without
 * retrying.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class SdkSetupTask extends Describable
{
    private static final String logTag = unmask("");
    final ReSetupTask owner;

    SdkSetupTask(final ReSetupTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // These resets happen even when readyInternal is null, so a missing instance still leaves
        // an empty cache and no pending offline value.
        Apptimize.sessionCache = new HashMap<>();
        Apptimize.offlineFlag = null;
        if (Apptimize.readyInternal == null) {
            return;
        }
        final Context context = Apptimize.readyInternal.getContext();
        final String apiKey = Apptimize.readyInternal.getApiKey();
        // Stores are reinitialized whether or not setupAgain is set.
        Apptimize.readyInternal.initializeStores();
        if (this.owner.setupAgain) {
            try {
                final Properties properties = Apptimize.readyInternal.getProperties();
                // storedId is passed both to saveDeveloperModeFlag and to initialize, so both
                // calls use the same persisted value.
                final String storedId = AppEnvironment.loadPersistedValue(context, Apptimize.config);
                final DeveloperModeChecker developerModeChecker = new DeveloperModeChecker(Apptimize.readyInternal.isDebugMode());
                Apptimize.saveDeveloperModeFlag(context, storedId, developerModeChecker.getValue());
                // A new SecureRandom and a new AppInfo are built on each call. The server config
                // and the region are both read from the same properties object.
                Apptimize.initialize(context, apiKey, storedId, new NetworkClient(Apptimize.readServerConfig(properties), new SecureRandom(), new AppInfo(AppEnvironment.getDeviceDescription(), AppEnvironment.getSdkVersion()), apiKey, Apptimize.config, Apptimize.connectivity), developerModeChecker, Apptimize.readyInternal.getOptions(), properties, new ConfigState(Apptimize.config, SdkController.readRegion(properties)));
            }
            catch (ConfigurationException ex) {
                Log.e(Apptimize.TAG, logTag, ex);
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
                    key = 63;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
