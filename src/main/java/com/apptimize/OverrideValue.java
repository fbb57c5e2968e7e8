package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value that an override or a version-3 config entry gives, with the id of the experiment it stands for.
 * Also holds an opaque flag (always false) that only guards dead branches.
 */
abstract class OverrideValue {
    static boolean flag;

    private final long id;

    protected OverrideValue(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }

    /** The kind number {@link #fromJson} reads to pick the class. */
    abstract int getKind();

    /** The value as written in JSON. */
    abstract Object valueToJson() throws JSONException;

    JSONObject toJson() throws JSONException {
        // Written as [kind, id, value]. fromJson reads these indexes 0, 1 and 2, so the order
        // cannot change.
        return JsonFields.write(getKind(), id, valueToJson());
    }

    static OverrideValue fromJson(JSONObject json) throws JSONException {
        JSONArray fields = JsonFields.read(json);
        int kind = fields.getInt(0);
        long id = fields.getLong(1);
        // A JSON null at index 2 becomes a null value for the scalar kinds.
        boolean isNull = fields.isNull(2);
        switch (kind) {
            case StringValueSource.KIND:
                return new StringValueSource(id, isNull ? null : fields.getString(2));
            case IntegerValueSource.KIND:
                return new IntegerValueSource(id, isNull ? null : fields.getInt(2));
            case DoubleValueSource.KIND:
                return new DoubleValueSource(id, isNull ? null : fields.getDouble(2));
            case LongValueSource.KIND:
                return new LongValueSource(id, isNull ? null : fields.getLong(2));
            case ListValueSource.KIND:
                // The list kind reads an array directly, so a null value there throws instead of
                // giving null.
                return ListValueSource.fromJson(id, fields.getJSONArray(2));
            default:
                // An unknown kind fails the whole read, with the kind number as the message; kind
                // 9, for example, gives "9".
                throw new JSONException(String.valueOf(kind));
        }
    }
}
