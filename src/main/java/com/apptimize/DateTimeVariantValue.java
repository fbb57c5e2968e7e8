/*
 * Date variable setting of kind 7 that also carries a prefix. It serializes its rules as nested
 * objects and its date as epoch milliseconds.
 */
package com.apptimize;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A date-time variable value set by a variant, with the prefix that the variable reading it must declare.
 */
class DateTimeVariantValue extends VariableSetting {
    static final int KIND = 7;

    private final String prefix;

    DateTimeVariantValue(String key, Date value, String prefix, boolean isDefault, TargetingRules targeting,
                         VisibilityRules visibility) {
        super(key, value, isDefault, targeting, visibility);
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    @Override
    Date getValue() {
        return (Date) super.getValue();
    }

    @Override
    Class<?> getType() {
        return Date.class;
    }

    @Override
    int getKind() {
        return KIND;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // The targeting and visibility rules each write into a fresh object, which then becomes a
        // nested field of the record.
        JSONObject targetingJson = new JSONObject();
        getTargeting().writeTo(targetingJson);
        JSONObject visibilityJson = new JSONObject();
        getVisibility().writeTo(visibilityJson);
        Date value = getValue();
        // A null date is written as null rather than a number. Otherwise the date becomes its
        // epoch milliseconds; for example, one second past the epoch gives 1000.
        return JsonFields.write(KIND, getKey(), value == null ? null : value.getTime(), isDefault(), targetingJson,
                visibilityJson, prefix);
    }
}
