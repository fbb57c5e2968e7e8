package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record with only the common fields.
 */
class PlainRecordFactory extends RecordFactory {
    PlainRecordFactory(PlainBuilder<?> builder) {
        // It adds no fields, because the inherited writeFields writes nothing.
        super(builder);
    }
}
