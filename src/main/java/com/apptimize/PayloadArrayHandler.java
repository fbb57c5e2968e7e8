package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The persisted setting of a PayloadStore: its entries as one JSON array.
 */
class PayloadArrayHandler extends SettingReader<JSONArray> {
    /** Key of the setting (hidden, left blank). */
    private static final String KEY = "";

    final PayloadStore store;

    PayloadArrayHandler(PayloadStore store) {
        this.store = store;
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    JSONArray getValue() {
        return store.toJsonArray();
    }

    @Override
    void setValue(JSONArray value) throws JSONException {
        // With no stored setting, the store's entries stay as they are.
        if (value == null) {
            return;
        }
        store.loadEntries(value);
    }
}
