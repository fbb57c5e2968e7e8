/*
 * Loads the stored experiment snapshot by reading one JSON string from the database under a fixed
 * key in a short session, splitting it into positional fields with JsonFields, and building an
 * ExperimentSnapshot from them. Fields 0 to 6 hold, in order, the state record, two maps of
 * variable settings, the variant id of each name, the id set, the key set and the config groups.
 * If nothing is stored, load gives null quietly. If the value cannot be parsed, the failure is
 * logged and reported as CONFIG_ERROR, and load also gives null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config snapshot kept in a database: the state record, the variable values (by variant and by
 * decided rule), the variant of each variable, the enrolled ids, the keys and the groups of visual changes.
 * Gives null when none is kept or it cannot be read.
 */
final class SnapshotLoader {
    private static final String TAG = SnapshotLoader.class.getSimpleName();
    private static final String[] strings = {"", ""};

    private SnapshotLoader() {
    }

    /**
     * The read and the parse both run on the calling thread. The session is closed in finally even
     * when get throws, but markSuccessful runs only after get has returned.
     */
    static ExperimentSnapshot load(DatabaseHelper database, ConfigContext config) {
        DatabaseSession session = database.openSession();
        String value;
        try {
            value = session.get(strings[0]);
            session.markSuccessful();
        } finally {
            session.close();
        }
        if (value == null) {
            return null;
        }
        try {
            JSONArray fields = JsonFields.read(new JSONObject(value));
            Set<Long> ids = new HashSet<Long>();
            // The indexes follow the order in which the snapshot was written. A field of the wrong
            // JSON type throws JSONException, so the whole load fails rather than giving a partial
            // snapshot.
            JSONArray jsonIds = fields.getJSONArray(4);
            for (int i = 0; i < jsonIds.length(); i++) {
                ids.add(jsonIds.getLong(i));
            }
            Set<String> keys = new HashSet<String>();
            JSONArray jsonKeys = fields.getJSONArray(5);
            for (int i = 0; i < jsonKeys.length(); i++) {
                keys.add(jsonKeys.getString(i));
            }
            Map<String, Long> variants = new HashMap<String, Long>();
            JSONObject jsonVariants = fields.getJSONObject(3);
            for (Iterator<String> it = jsonVariants.keys(); it.hasNext(); ) {
                String key = it.next();
                variants.put(key, jsonVariants.getLong(key));
            }
            return new ExperimentSnapshot(StateRecord.fromJson(fields.getJSONObject(0), config),
                    readValues(fields.getJSONObject(1), config), readValues(fields.getJSONObject(2), config),
                    variants, ids, keys, ConfigGroup.listFromJson(fields.getJSONArray(6)));
        } catch (JSONException | ApiException | ClassCastException e) {
            ApptimizeLog.warning(TAG, strings[1], e);
            config.getErrorReporter().report(ErrorCode.CONFIG_ERROR, e);
            return null;
        }
    }

    /**
     * Decodes each entry of the JSON object into a VariableSetting under the same key, and an
     * empty object gives an empty map.
     */
    private static Map<String, VariableSetting> readValues(JSONObject json, ConfigContext config)
            throws JSONException, ApiException {
        Map<String, VariableSetting> values = new HashMap<String, VariableSetting>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            values.put(key, (VariableSetting) SettingDecoder.decode(json.getJSONObject(key), config));
        }
        return values;
    }
}
