/*
 * Holds a parsed, read-only experiment configuration made of a map of experiment definitions keyed
 * by id, an ordered list of definitions, and a version number. fromJson builds it in three steps:
 * it parses the map, then the list, then applies override rules onto the still-mutable map. Only
 * then does the constructor copy both into unmodifiable collections. toJson walks the same three
 * pieces back into a JSON object. JSON key names come from the keys table, which the static
 * initializer fills once through decode.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentState {
    private final Map<Long, ExperimentDefinition> experimentsById;
    private final List<ExperimentDefinition> experiments;
    private final long version;
    /**
     * The parse and write methods pick names by index from this table, so its order must match
     * each keys[n] use.
     */
    private static final String[] keys;
    private static final String TAG = ExperimentState.class.getSimpleName();

    static {
        String s0 = decode("");
        String s1 = decode("");
        String s2 = decode("");
        String s3 = decode("");
        String s4 = decode("");
        String s5 = decode("");
        String s6 = decode("");
        String s7 = decode("");
        String s8 = decode("");
        String s9 = decode("");
        String s10 = decode("");
        String s11 = decode("");
        keys = new String[]{s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11};
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The mask value cycles with the position: i % 5 picks 1, 21, 12, 98 or 91. So index 7
            // (7 % 5 = 2) is XORed with 12, and index 10 starts the cycle again with 1.
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // XOR is its own inverse, so decoding a result again restores the input; interning lets
        // equal results share one instance.
        return new String(chars).intern();
    }

    /**
     * An empty state with version 1; both collections are unmodifiable.
     */
    ExperimentState() {
        experimentsById = Collections.unmodifiableMap(new HashMap<Long, ExperimentDefinition>());
        experiments = Collections.unmodifiableList(new ArrayList<ExperimentDefinition>());
        version = 1;
    }

    ExperimentState(
            Map<Long, ExperimentDefinition> experiments,
            List<ExperimentDefinition> experimentList,
            long version) {
        // Copies are taken before wrapping, so later changes to the caller's map or list do not
        // reach this state, and the getters can hand out the fields directly.
        this.experimentsById =
                Collections.unmodifiableMap(new HashMap<Long, ExperimentDefinition>(experiments));

        this.experiments =
                Collections.unmodifiableList(new ArrayList<ExperimentDefinition>(experimentList));

        this.version = version;
        if (experiments == null || experimentList == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Throws JSONException when the list array or the version is missing or malformed; an
     * ApiException from definition parsing passes through unchanged.
     */
    public static ExperimentState fromJson(
            JSONObject json, ConfigContext context) throws JSONException, ApiException {
        Map<Long, ExperimentDefinition> experiments =
                parseExperiments(json, context);
        List<ExperimentDefinition> experimentList =
                parseExperimentList(json, context);
        long version = json.getLong(keys[6]);
        // Overrides are written into the mutable map here, before the constructor copies it;
        // applying them after construction would have no effect on the state.
        parseOverrides(json, experiments);
        return new ExperimentState(experiments, experimentList, version);
    }

    private static Map<Long, ExperimentDefinition> parseExperiments(
            JSONObject json, ConfigContext context) throws JSONException, ApiException {
        // When LoopControl.loopBreak is true, the loop stops after its first entry; the same check
        // recurs in every loop below.
        boolean loopBreak = LoopControl.loopBreak;
        Map<Long, ExperimentDefinition> experiments =
                new HashMap<Long, ExperimentDefinition>();


        // A missing map is not an error; the state then simply holds no experiments by id.
        if (!json.has(keys[2])) {
            return experiments;
        }

        JSONObject experimentJson = json.getJSONObject(keys[3]);

        Iterator<String> keysIterator = experimentJson.keys();

        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            Long keyLong;
            try {
                // Every key must be a decimal long such as "42"; a key like "abc" ends the parse
                // with a JSONException that names it.
                keyLong = Long.parseLong(key);
            } catch (NumberFormatException e) {
                throw new JSONException(keys[5] + key);
            }
            ExperimentDefinition definition = ExperimentDefinition.fromJson(
                    experimentJson.getJSONObject(key), context);
            // The key must equal the definition's variant id: key "42" is accepted only if
            // variant.getId() is 42, otherwise the whole parse fails.
            if (!keyLong.equals(definition.variant.getId())) {
                throw new JSONException(keys[4]);
            }
            experiments.put(Long.parseLong(key), definition);
            if (loopBreak) {
                break;
            }
        }
        return experiments;
    }

    private static List<ExperimentDefinition> parseExperimentList(
            JSONObject json, ConfigContext context) throws JSONException, ApiException {
        boolean loopBreak = LoopControl.loopBreak;
        List<ExperimentDefinition> experimentList = new ArrayList<ExperimentDefinition>();
        // Unlike the map, this array is required; getJSONArray throws when it is absent or not an
        // array.
        JSONArray listJson = json.getJSONArray(keys[11]);
        for (int i = 0; i < listJson.length(); i++) {

            ExperimentDefinition rule = null;
            // Each element is tried first as an ExperimentDefinition; a JSONException is only
            // logged, so the element can be retried as an override rule.
            try {
                rule = ExperimentDefinition.fromJson(
                        listJson.getJSONObject(i), context);
            } catch (JSONException e) {
                ApptimizeLog.debug(TAG, keys[10]);
            }

            if (rule == null) {
                // As a fallback, OverrideRule.fromJson reads the same element and
                // ValueConverter.buildResult turns it into a definition; an exception here is not
                // caught and aborts the parse.
                OverrideRule override = OverrideRule.fromJson(listJson.getJSONObject(i));
                rule = ValueConverter.buildResult(override);
            }

            // A null from buildResult drops the element, so the list can be shorter than the
            // array; the kept elements stay in array order.
            if (rule != null) {
                experimentList.add(rule);
            }
            if (loopBreak) {
                break;
            }
        }
        return experimentList;
    }

    private static void parseOverrides(JSONObject json,
                                       Map<Long, ExperimentDefinition> experiments) throws JSONException {
        boolean loopBreak = LoopControl.loopBreak;
        // optJSONObject yields null when the entry is missing or is not an object, so overrides
        // are optional.
        JSONObject overrides = json.optJSONObject(keys[1]);
        if (overrides == null) {
            return;
        }

        Iterator<String> keySet = overrides.keys();
        while (keySet.hasNext()) {
            String key = keySet.next();
            OverrideRule override = OverrideRule.fromJson(overrides.getJSONObject(key));
            // Each override's name must repeat its key; a mismatch fails the whole parse.
            if (!key.equals(override.name)) {
                throw new JSONException(keys[0]);
            }

            // ValueConverter.putResult receives the override together with the map and can change
            // the map in place.
            ValueConverter.putResult(override, experiments);
            if (loopBreak) {
                break;
            }
        }
    }

    /**
     * Converts the state into a JSON object.
     *
     * @return a JSON object representing this state.
     */
    public synchronized JSONObject toJson() throws JSONException {
        // Writes the map, the list and the version in that order; a JSONException from any
        // definition's toJson propagates.
        JSONObject jsonState = new JSONObject();
        jsonState.put(keys[8], buildExperimentsJson());
        jsonState.put(keys[9], buildExperimentListJson());
        jsonState.put(keys[7], version);
        return jsonState;
    }

    private synchronized JSONObject buildExperimentsJson() throws JSONException {
        boolean loopBreak = LoopControl.loopBreak;
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry<Long, ExperimentDefinition> entry : experimentsById.entrySet()) {
            // Long ids become decimal string keys, so 42 becomes "42", matching the form
            // parseExperiments accepts.
            jsonObj.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (loopBreak) {
                break;
            }
        }
        return jsonObj;
    }

    private synchronized JSONArray buildExperimentListJson() throws JSONException {
        boolean loopBreak = LoopControl.loopBreak;
        JSONArray jsonArr = new JSONArray();
        // The output array keeps the list's parse order.
        for (ExperimentDefinition experiment : experiments) {
            jsonArr.put(experiment.toJson());
            if (loopBreak) {
                break;
            }
        }

        return jsonArr;
    }

    /**
     * The returned collections are unmodifiable; mutating them throws
     * UnsupportedOperationException.
     */
    public Map<Long, ExperimentDefinition> getExperimentsById() {
        return experimentsById;
    }

    public List<ExperimentDefinition> getExperiments() {
        return experiments;
    }

    public long getVersion() {
        return version;
    }
}
