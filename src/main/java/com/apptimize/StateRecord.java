/*
 * Immutable value holding one saved state of the config engine, read from and written to JSON as a
 * positional field array through JsonFields. The with- methods return copies that differ in one
 * field, so callers change a record by replacing it. The field order in fromJson and toJson must
 * match: 0 app id, 1 user id, 2 user attributes, 3 session info, 4 config, 5 forced ids, 6 id, 7
 * applied and 8 save time.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored state of the app: the config it got, for which app and user, the session, the forced experiment
 * ids, the record's id, whether it was applied, and when it was saved.
 */
class StateRecord {
    private final String appId;
    private final String userId;
    private final String userAttributes;
    private final Object sessionInfo;
    private final VersionedConfig config;
    private final Set<Long> forcedIds;
    private final String id;
    private final boolean applied;
    /**
     * This field is boxed so that a record that was never saved holds null, and getVersion exposes
     * it.
     */
    private final Long saveTime;

    StateRecord(String appId, String userId, String userAttributes, Object sessionInfo, VersionedConfig config,
                Set<Long> forcedIds, String id, boolean applied) {
        // Records built from scratch carry no save time; only withSaveTime or fromJson sets one.
        this(appId, userId, userAttributes, sessionInfo, config, forcedIds, id, applied, null);
    }

    private StateRecord(String appId, String userId, String userAttributes, Object sessionInfo,
                        VersionedConfig config, Set<Long> forcedIds, String id, boolean applied, Long saveTime) {
        this.appId = appId;
        this.userId = userId;
        this.userAttributes = userAttributes;
        this.sessionInfo = sessionInfo;
        this.config = config;
        // The ids are copied into an unmodifiable set, so later changes to the caller's set do not
        // reach the record and callers of getForcedIds cannot change it. A null set throws
        // NullPointerException.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<Long>(forcedIds));
        this.id = id;
        this.applied = applied;
        this.saveTime = saveTime;
    }

    static StateRecord fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        Set<Long> forcedIds = new HashSet<Long>();
        JSONArray jsonIds = fields.getJSONArray(5);
        for (int i = 0; i < jsonIds.length(); i++) {
            forcedIds.add(jsonIds.getLong(i));
        }
        // A JSON null in field 3 becomes a Java null rather than JSONObject.NULL. Fields 4, 5 and
        // 7 are required and throw JSONException when they are absent or of the wrong type.
        return new StateRecord(JsonFields.optString(fields, 0), JsonFields.optString(fields, 1),
                JsonFields.optString(fields, 2), fields.isNull(3) ? null : fields.get(3),
                VersionedConfig.fromJson(fields.getJSONObject(4), context), forcedIds,
                JsonFields.optString(fields, 6), fields.getBoolean(7), JsonFields.optLong(fields, 8));
    }

    JSONObject toJson() throws JSONException {
        // Writes the fields in the same order fromJson reads them, and a null saveTime is passed
        // on as it is.
        return JsonFields.write(appId, userId, userAttributes, sessionInfo, config.toJson(), new JSONArray(forcedIds),
                id, applied, saveTime);
    }

    StateRecord withForcedIds(Set<Long> ids) {
        return new StateRecord(appId, userId, userAttributes, sessionInfo, config, ids, id, applied, saveTime);
    }

    StateRecord withSaveTime(long time) {
        return new StateRecord(appId, userId, userAttributes, sessionInfo, config, forcedIds, id, applied, time);
    }

    String getAppId() {
        return appId;
    }

    String getUserId() {
        return userId;
    }

    String getUserAttributes() {
        return userAttributes;
    }

    Object getSessionInfo() {
        return sessionInfo;
    }

    /** The config this state holds. */
    VersionedConfig getConfig() {
        return config;
    }

    Set<Long> getForcedIds() {
        return forcedIds;
    }

    String getId() {
        return id;
    }

    boolean isApplied() {
        return applied;
    }

    /** When the record was last saved (its stored version), or null if it never was. */
    Long getVersion() {
        return saveTime;
    }
}
