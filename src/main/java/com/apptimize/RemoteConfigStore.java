package com.apptimize;

import org.json.JSONObject;

/**
 * Holder of the current RemoteConfig, whose persisted slot is RemoteConfigSlot.
 */
class RemoteConfigStore {
    static final String TAG = RemoteConfigStore.class.getSimpleName();

    /**
     * It starts as an empty config rather than null.
     */
    RemoteConfig config = new RemoteConfig(new JSONObject());
}
