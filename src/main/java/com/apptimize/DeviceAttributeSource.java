package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The device's attributes (the device info the SDK reports), read afresh each time: the attribute source of the
 * targeting rules and the environment values of URL templates.
 */
final class DeviceAttributeSource implements AttributeSource, EnvironmentSource {
    private static final String TAG = DeviceAttributeSource.class.getSimpleName();
    private static final String[] messages = { "" };

    private final Context context;
    private final boolean developerMode;

    DeviceAttributeSource(Context context, boolean developerMode) {
        this.context = context;
        this.developerMode = developerMode;
    }

    @Override
    public Map<String, Object> getAttributes() {
        try {
            // Built afresh on each call, so each caller gets the current device info in a map of
            // its own.
            return JsonUtils.toStringMap(AppEnvironment.buildDeviceInfo(context, developerMode));
        } catch (JSONException e) {
            // A JSON failure is logged and gives an empty map, so targeting sees no device
            // attributes instead of an error.
            ApptimizeLog.warning(TAG, messages[0], e);
            return new HashMap<String, Object>();
        }
    }
}
