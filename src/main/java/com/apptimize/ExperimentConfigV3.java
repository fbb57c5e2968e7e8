/*
 * Holds a version-3 config, read from and written to a positional JSON record of version,
 * revision, keys and entries. Each entry pairs a variable name with an optional value source.
 * getActions gathers the visual-change groups held by those sources that list rule groups.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A version-3 config: its revision, its keys, and entries that set named variables or visual changes.
 */
class ExperimentConfigV3 extends VersionedConfig {
    private static final int VERSION = 3;

    private final int revision;
    private final List<String> keys;
    private final List<ExperimentEntry> entries;

    ExperimentConfigV3(int revision, List<String> keys, List<ExperimentEntry> entries) {
        this.revision = revision;
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.entries = Collections.unmodifiableList(new ArrayList<ExperimentEntry>(entries));
    }

    public static ExperimentConfigV3 fromJson(JSONObject json, ConfigContext context) throws JSONException {
        JSONArray fields = JsonFields.read(json);
        List<String> keys = new ArrayList<String>();
        JSONArray jsonKeys = fields.getJSONArray(2);
        for (int i = 0; i < jsonKeys.length(); i++) {
            keys.add(jsonKeys.getString(i));
        }
        List<ExperimentEntry> entries = new ArrayList<ExperimentEntry>();
        JSONArray jsonEntries = fields.getJSONArray(3);
        for (int i = 0; i < jsonEntries.length(); i++) {
            entries.add(ExperimentEntry.fromJson(jsonEntries.getJSONObject(i)));
        }
        // Position 0, the version, is not read here; toJson always writes VERSION back in that
        // place.
        return new ExperimentConfigV3(fields.getInt(1), keys, entries);
    }

    @Override
    protected JSONObject toJson() {
        try {
            JSONArray jsonEntries = new JSONArray();
            for (ExperimentEntry entry : entries) {
                jsonEntries.put(entry.toJson());
            }
            return JsonFields.write(VERSION, revision, new JSONArray(keys), jsonEntries);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so a failure to serialise reaches the caller
            // instead of producing a partial record.
            throw new IllegalStateException(e);
        }
    }

    List<ExperimentEntry> getEntries() {
        return entries;
    }

    /** The groups of visual changes that the entries set. */
    @Override
    public List<ConfigGroup> getActions() {
        List<ConfigGroup> groups = new ArrayList<ConfigGroup>();
        for (ExperimentEntry entry : entries) {
            // Only list sources hold rule groups, so entries with any other source or a null
            // source add nothing. Groups are added in entry order, with duplicates kept. For
            // example, two entries, one listing groups of 2 and 3 items and the other a plain
            // value, give 5 groups.
            if (entry.getSource() instanceof ListValueSource) {
                for (RuleGroup group : ((ListValueSource) entry.getSource()).getValues()) {
                    groups.addAll(group.rules.items);
                }
            }
        }
        return groups;
    }

    @Override
    public int getType() {
        // The type reported here is the revision read from position 1.
        return revision;
    }

    @Override
    public List<String> getKeys() {
        return keys;
    }
}
