/*
 * Bundles the app key, context, properties, options, network client, guid, config state and
 * developer-mode checker needed for SDK initialization. On run, it passes itself to a new
 * SdkInitStep through TaskDispatcher.execute. The fields are final and set only in the
 * constructor, so the step sees exactly the values given at construction.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class SdkInitTask extends Describable
{
    final ApptimizeOptions options;
    final NetworkClient apiClient;
    final ConfigState sdkParametersManager;
    final String guid;
    final String appKey;
    final Properties configurableProperties;
    final DeveloperModeChecker developerModeChecker;
    final Context context;
    
    SdkInitTask(final String appKey, final Context context, final Properties configurableProperties, final ApptimizeOptions options, final NetworkClient apiClient, final String guid, final ConfigState sdkParametersManager, final DeveloperModeChecker developerModeChecker) {
        super();
        this.appKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.apiClient = apiClient;
        this.guid = guid;
        this.sdkParametersManager = sdkParametersManager;
        this.developerModeChecker = developerModeChecker;
    }
    
    @Override
    public void run() {
        TaskDispatcher.execute(new SdkInitStep(this));
    }
}
