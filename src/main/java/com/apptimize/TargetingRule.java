/*
 * Parses targeting rules from JSON, writes them back, and evaluates them against a ClientState
 * with three-valued results: TRUE, FALSE, or null when the outcome cannot be determined. fromJson
 * takes an operand from whichever operand key is present, maps the operator to a RuleType through
 * operatorTypes, and stores a value whose shape depends on that type. evaluate dispatches on the
 * type: operand-based types resolve a value from the context and compare it, COMBINED rules
 * recurse into their subrules, and ATTRIBUTE rules query the context's attributes. A separate walk
 * over the same rule tree turns KeyOperand keys into request URLs by template substitution. All
 * JSON keys and log text come from the STRINGS table, and caught exceptions leave unchanged
 * through rethrow.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingRule {

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = new String[90];

    static {
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = decode("");
        }
    }

    static final String TAG = TargetingRule.class.getSimpleName();
    /**
     * Filled by the static block near the end of the class. Static initializers run in textual
     * order, so this map must be created here, ahead of that block, or its puts would throw
     * NullPointerException during class loading.
     */
    private static final Map<RuleOperator, RuleType> operatorTypes = new HashMap<RuleOperator, RuleType>();

    private RuleType type;
    private RuleOperand operand;
    private RuleOperator operator;
    /**
     * The shape follows type: a List of subrules for COMBINED, a List of Strings and Numbers for
     * LIST, a Set of Strings for SET, a String-valued Map for OBJECT_LIST, and a String or Number
     * for COMPARISON and ATTRIBUTE. Any of these may be null.
     */
    private Object value;
    private ConfigContext context;

    /**
     * Only fromJson builds instances, so type always comes from typeOf(operator) and never
     * disagrees with the operator.
     */
    private TargetingRule(RuleType type, RuleOperand operand, RuleOperator operator, Object value, ConfigContext context) {
        this.type = type;
        this.operand = operand;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Builds one rule and recurses for COMBINED subrules. Any exception, checked or not, reaches
     * the caller unchanged through rethrow, so a malformed object fails the whole call unless it
     * sits inside a subrule array.
     */
    public static TargetingRule fromJson(JSONObject obj, ConfigContext context) {
        try {
            String stringVal = obj.optString(STRINGS[33], (String)null);
            RuleOperand operand = null;
            if(stringVal != null) {
                operand = new LiteralOperand(stringVal);
            }

            String version = obj.optString(STRINGS[40], (String)null);
            if(version != null) {
                operand = new VersionOperand(version);
            }

            String prefix = obj.optString(STRINGS[43], (String)null);
            if(prefix != null) {
                operand = new SetOperand(prefix);
            }

            String contextPrefix = obj.optString(STRINGS[44], (String)null);
            if(contextPrefix != null) {
                operand = new ContextOperand(contextPrefix, context);
            }

            // The operand keys are checked in this order and each non-null one replaces the
            // previous operand. The count check after value parsing rejects a rule that has two or
            // more of them, so at most one operand ever survives.
            String key = obj.optString(STRINGS[31], (String)null);
            if(key != null) {
                operand = new KeyOperand(key);
            }

            // optString without a default gives an empty string for a missing key. Any operator
            // that has no entry in operatorTypes, UNKNOWN included, becomes RuleType.INVALID in
            // typeOf.
            RuleOperator op = parseOperator(obj.optString(STRINGS[35]));
            RuleType type = typeOf(op);
            Object value = null;
            if(type == RuleType.COMBINED) {
                JSONArray subruleArray = obj.optJSONArray(STRINGS[38]);
                if(subruleArray == null) {
                    value = null;
                } else {
                    ArrayList subrules = new ArrayList();

                    // A subrule that fails to parse is stored as null so the remaining positions
                    // are kept. evaluateCombined treats a null subrule as undetermined, and toJson
                    // writes it back as JSON null.
                    for(int i = 0; i != subruleArray.length(); ++i) {
                        try {
                            subrules.add(fromJson(subruleArray.getJSONObject(i), context));
                        } catch (Exception e) {
                            subrules.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(subrules);
                }
            } else {
                if(type == RuleType.LIST) {
                    JSONArray valueArray = obj.optJSONArray(STRINGS[41]);
                    if(valueArray == null) {
                        value = null;
                    } else {
                        ArrayList values = new ArrayList();

                        // Only String and Number entries are kept. JSON nulls, booleans, arrays
                        // and objects become null entries, and evaluateInList then returns null
                        // unless a matching entry ends its loop first.
                        for(int i = 0; i != valueArray.length(); ++i) {
                            if(valueArray.isNull(i)) {
                                values.add(null);
                            } else {
                                Object localReference = valueArray.get(i);
                                if (localReference instanceof String || localReference instanceof Number) {
                                    values.add(valueArray.get(i));
                                } else {
                                    values.add(null);
                                }
                            }
                        }
                        value = Collections.unmodifiableList(values);
                    }
                } else {
                    // INTERSECTS is the only operator mapped to SET. Numbers are stored as their
                    // toString text, so JSON 42 becomes "42" and the set holds only Strings and
                    // nulls. evaluateSetIntersects compares by equals, so a resolved set must hold
                    // Strings to intersect with it.
                    if(type == RuleType.SET && op == RuleOperator.INTERSECTS) {
                        JSONArray valueArray = obj.optJSONArray(STRINGS[45]);
                        if(valueArray == null) {
                            value = null;
                        } else {
                            HashSet values = new HashSet();

                            for(int i = 0; i != valueArray.length(); ++i) {
                                if(valueArray.isNull(i)) {
                                    values.add(null);
                                } else {
                                    Object localReference = valueArray.get(i);
                                    if (localReference instanceof String) {
                                        values.add((String) valueArray.get(i));
                                    } else if (localReference instanceof Integer || localReference instanceof Number) {
                                        values.add(valueArray.get(i).toString());
                                    } else {
                                        values.add(null);
                                    }
                                }
                            }
                            value = Collections.unmodifiableSet(values);
                        }
                    } else {
                        if(type == RuleType.OBJECT_LIST && op == RuleOperator.OBJECT_LIST_MATCH) {
                            JSONObject valueObject = obj.optJSONObject(STRINGS[36]);
                            if(valueObject == null) {
                                value = null;
                            } else {
                                // StringUtils.castValues is asked to give String values, and the
                                // resulting map is wrapped read-only before it is stored.
                                value = Collections.unmodifiableMap(StringUtils.castValues(
                                    JsonUtils.toMap(valueObject), String.class));
                            }
                        } else if(type == RuleType.COMPARISON || type == RuleType.ATTRIBUTE) {
                            // Presence is tested under STRINGS[32] while the value is read under
                            // STRINGS[34]. get throws JSONException when that key is absent, and
                            // the exception leaves through rethrow. Booleans and nested structures
                            // are reduced to null.
                            if(!obj.isNull(STRINGS[32])) {
                                value = obj.get(STRINGS[34]);
                                if(!(value instanceof String) && !(value instanceof Number)) {
                                    value = null;
                                }
                            } else {
                                value = null;
                            }
                        } else {
                            // This branch is reached by INVALID and by any type not handled above.
                            // The raw value is stored without checks, and evaluate returns null
                            // for INVALID.
                            ApptimizeLog.info(TAG, STRINGS[39]);
                            value = obj.opt(STRINGS[42]);
                        }
                    }
                }
            }

            // This runs only after the value has been parsed, so a rule with a well-formed value
            // is still rejected here. Inside a subrule array the JSONException makes that entry
            // null instead of failing the parent.
            if(StringUtils.countNonNull(stringVal, version, prefix, contextPrefix, key) >= 2) {
                throw new JSONException(STRINGS[37]);
            }

            return new TargetingRule(type, operand, op, value, context);
        } catch (Exception e) {
            // rethrow never returns. The throw keyword only satisfies the compiler.
            throw rethrow(e);
        }
    }

    /**
     * Writes the operand, the operator name and, when the value is non-null, the value under a key
     * chosen by type. A rule with a null value produces only the operand and operator entries.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            if(this.operand != null) {
                this.operand.writeJson(jsonObject);
            }

            jsonObject.put(STRINGS[61], operatorName(this.operator));
            if(this.value == null) {
                return jsonObject;
            }

            JSONArray jsonArray;
            if(this.type == RuleType.COMBINED) {
                // These casts rely on the value shapes that fromJson stores for each type. A value
                // of another shape fails here with ClassCastException, which is rethrown.
                List<TargetingRule> obj = (List<TargetingRule>) this.value;
                jsonArray = new JSONArray();

                for(TargetingRule rule : obj) {
                    // Null subrules become JSON null so the array keeps the same length and
                    // positions that fromJson read.
                    if(rule == null) {
                        jsonArray.put(JSONObject.NULL);
                    } else {
                        jsonArray.put(rule.toJson());
                    }
                }

                jsonObject.put(STRINGS[65], jsonArray);

            } else {
                if(this.type == RuleType.LIST) {
                    List<Object> olist = (List<Object>) this.value;
                    jsonArray = new JSONArray();

                    for(Object o: olist) {
                        jsonArray.put(o);
                    }

                    jsonObject.put(STRINGS[62], jsonArray);
                } else {
                    if(this.type == RuleType.SET) {
                        // Any SET-typed rule is written this way. Iteration order follows the
                        // HashSet, so element order in the output can differ from the input.
                        Set<Object> oset = (Set<Object>) this.value;
                        jsonArray = new JSONArray();
                        for(Object o: oset) {
                            jsonArray.put(o);
                        }
                        jsonObject.put(STRINGS[64], jsonArray);
                    } else if(this.type == RuleType.OBJECT_LIST && this.operator == RuleOperator.OBJECT_LIST_MATCH) {
                        Map m = (Map) this.value;
                        jsonObject.put(STRINGS[66], new JSONObject(m));
                    } else {
                    // This covers scalar COMPARISON and ATTRIBUTE values, and also the raw value
                    // an INVALID rule kept, which is written back unchanged.
                    jsonObject.put(STRINGS[63], this.value);
                }
                }
            }
        } catch (Exception e) {
            throw rethrow(e);
        }

        return jsonObject;
    }

    /**
     * Each element is dereferenced, so a null entry in rules throws NullPointerException.
     */
    public static JSONArray listToJson(List<TargetingRule> rules) {
        JSONArray jsonArray = new JSONArray();
        for(TargetingRule rule : rules) {
            jsonArray.put(rule.toJson());
        }
        return jsonArray;
    }

    /**
     * Only COMPARISON and LIST rules have a single value to report. Every other type returns null,
     * which matchingToJson relies on to skip them.
     */
    public JSONObject toJsonForContext(ClientState context) {
        if(this.type != RuleType.COMPARISON && this.type != RuleType.LIST) {
            return null;
        } else {
            JSONObject json = this.toJson();
            try {
                // With a null operand, or when resolveValue yields null, JSONObject.put with a
                // null value removes the key, so no resolved value is added.
                json.put(STRINGS[70], this.operand == null ? null : this.resolveValue(context));
            } catch (Exception e) {
                throw rethrow(e);
            }
            return json;
        }
    }

    /**
     * A rule counts only when evaluate returns TRUE; null (undetermined) is treated like FALSE.
     * TargetingRule does not override equals or hashCode, so the set is keyed by identity and an
     * instance listed twice appears once.
     */
    public static Set<TargetingRule> filterMatching(List<TargetingRule> rules, ClientState context) {
        HashSet matching = new HashSet<TargetingRule>();
        for(TargetingRule rule : rules) {
            Boolean matches = rule.evaluate(context);
            if(matches != null && matches) {
                matching.add(rule);
            }
        }
        return matching;
    }

    /**
     * Evaluates each rule once through filterMatching, then takes the complement. For rules
     * A→TRUE, B→FALSE and C→null, the result is {B, C}.
     */
    public static Set<TargetingRule> filterNotMatching(List<TargetingRule> rules, ClientState context) {
        HashSet notMatching = new HashSet<TargetingRule>(rules);
        notMatching.removeAll(filterMatching(rules, context));
        return notMatching;
    }

    /**
     * Rules are not evaluated here. Each COMPARISON or LIST rule is serialized with its resolved
     * context value, and rules of other types are left out.
     */
    public static JSONArray matchingToJson(Collection<TargetingRule> rules, ClientState context) {
        JSONArray result = new JSONArray();

        for(TargetingRule rule : rules) {
            JSONObject json = rule.toJsonForContext(context);
            if(json != null) {
                result.put(json);
            }
        }
        return result;
    }

    /**
     * Returns TRUE or FALSE when the rule can be decided, and null when it cannot: the type is
     * INVALID, the operand or the resolved value is missing, or a comparison is unsupported.
     */
    public Boolean evaluate(ClientState context) {
        if(this.type == RuleType.INVALID) {
            ApptimizeLog.info(TAG, STRINGS[47]);
            return null;
        }

        boolean asVersions;
        Object someValue;
        // COMPARISON, LIST, OBJECT_LIST and SET all need an operand resolved against the context.
        // COMBINED and ATTRIBUTE work from the stored value alone.
        if(this.type != RuleType.COMPARISON && this.type != RuleType.LIST && this.type != RuleType.OBJECT_LIST && this.type != RuleType.SET) {
            if(this.type == RuleType.COMBINED) {
                return this.evaluateCombined(context);
            }

            if(this.type == RuleType.ATTRIBUTE) {
                return this.evaluateValue(context.getAttributes());
            }
        } else {
            if(this.operand == null) {
                ApptimizeLog.warningForced(TAG, STRINGS[46]);
                return null;
            }

            // Version semantics are asked of the operand before resolving, and only COMPARISON and
            // LIST use them.
            asVersions = this.operand.comparesAsVersions(context);
            someValue = this.resolveValue(context);
            if(someValue == null) {
                return null;
            }

            if(this.type == RuleType.COMPARISON) {
                return this.evaluateEquals(someValue, asVersions);
            }

            if(this.type == RuleType.LIST) {
                return this.evaluateInList(someValue, asVersions);
            }

            if(this.type == RuleType.SET) {
                return this.evaluateSetIntersects(someValue);
            }

            // Only OBJECT_LIST is left among the operand-based types at this point.
            return this.evaluateObjectList(someValue);
        }

        // Reached by any type that none of the branches above handles.
        ApptimizeLog.error(TAG, STRINGS[48] + this.type);
        return null;
    }

    /**
     * Compares the resolved scalar against the stored rule value with this rule's operator through
     * compareValues.
     */
    private Boolean evaluateEquals(Object tupleValue, boolean asVersions) {
        if(this.type != RuleType.COMPARISON) {
            throw new IllegalStateException();
        } else {
            if(tupleValue == null) {
                ApptimizeLog.info(TAG, STRINGS[54]);
                return null;
            }

            return compareValues(tupleValue, this.operator, this.value, asVersions);
        }
    }

    /**
     * Aligns the two values' types before comparing. The left value decides whether the comparison
     * is by string, by number or by boolean, and a mismatch that cannot be coerced gives null with
     * a warning.
     */
    private static Boolean compareValues(Object tupleValue, RuleOperator op, Object ruleValue, boolean asVersions) {
        if(tupleValue == null) {
            return null;
        } else {
            // A numeric context value with rule text "3.5" compares as 3.5. Text that does not
            // parse stays a String and is rejected by the Number branch below.
            if(tupleValue instanceof Number && ruleValue instanceof String) {
                try {
                    ruleValue = Double.valueOf((String)ruleValue);
                } catch (NumberFormatException e) {
                }
            }

            // Context text "7" against a numeric rule 7 becomes 7.0 and compares numerically.
            // Unparseable text stays a String and fails the String branch's type check.
            if(tupleValue instanceof String && ruleValue instanceof Number) {
                try {
                    tupleValue = Double.valueOf((String)tupleValue);
                } catch (NumberFormatException e) {
                }
            }

            Boolean flag;
            if(tupleValue instanceof String) {
                if(ruleValue == null) {
                    ApptimizeLog.warning(TAG, STRINGS[78]);
                    return null;
                }

                if(!(ruleValue instanceof String)) {
                    ApptimizeLog.warning(TAG, STRINGS[79] + ruleValue + STRINGS[81] + ruleValue.getClass() + STRINGS[77]);
                    return null;
                }

                flag = compareStrings((String)tupleValue, op, (String)ruleValue, asVersions);
            } else if(tupleValue instanceof Number) {
                if(ruleValue == null) {
                    ApptimizeLog.warning(TAG, STRINGS[76]);
                    return null;
                }

                if(!(ruleValue instanceof Number)) {
                    ApptimizeLog.warning(TAG, STRINGS[74] + ruleValue + STRINGS[72] + ruleValue.getClass() + STRINGS[71]);
                    return null;
                }

                flag = compareDoubles(((Number)tupleValue).doubleValue(), op, ((Number)ruleValue).doubleValue());
            } else {
                // IS_TRUE with no rule value returns the boolean itself, so TRUE matches and FALSE
                // does not.
                if(tupleValue instanceof Boolean && ruleValue == null && op == RuleOperator.IS_TRUE) {
                    return (Boolean)tupleValue;
                }

                if(!(tupleValue instanceof Boolean)) {
                    return null;
                }

                if(!(ruleValue instanceof String)) {
                    return null;
                }

                // Only the texts STRINGS[75] and STRINGS[80] are accepted as true and false. Any
                // other text gives null.
                if(ruleValue.equals(STRINGS[75])) {
                    ruleValue = Boolean.valueOf(true);
                } else {
                    if(!ruleValue.equals(STRINGS[80])) {
                        ApptimizeLog.warning(TAG, STRINGS[73] + ruleValue);
                        return null;
                    }

                    ruleValue = Boolean.valueOf(false);
                }

                flag = compareBooleans(((Boolean)tupleValue).booleanValue(), op, ((Boolean)ruleValue).booleanValue());
            }

            return flag;
        }
    }

    /**
     * Only EQUALS is supported. IS_TRUE with a non-null rule value arrives here and yields null.
     */
    private static Boolean compareBooleans(boolean condVal, RuleOperator operator, boolean ruleVal) {
        ApptimizeLog.verboseForced(TAG, STRINGS[18] + operatorName(operator) + STRINGS[19] + condVal + STRINGS[17] + ruleVal);
        if(operator == RuleOperator.EQUALS) {
            return Boolean.valueOf(condVal == ruleVal);
        } else {
            ApptimizeLog.warning(TAG, STRINGS[16] + operator);
            return null;
        }
    }

    /**
     * Differences within 1e-8 count as equal. For example, 1.0 EQUALS 1.000000001 is true (the
     * difference is 1e-9), 2.0 GREATER_THAN 2.0 is false, and 2.0 GREATER_THAN_OR_EQUAL 2.0 is
     * true because 0 > -1e-8.
     */
    private static Boolean compareDoubles(double condVal, RuleOperator operator, double ruleVal) {
        ApptimizeLog.verboseForced(TAG, STRINGS[15] + operatorName(operator) + STRINGS[13] + condVal + STRINGS[14] + ruleVal);
        double epsilon = 1.0E-8D;
        if(operator == RuleOperator.EQUALS) {
            return Boolean.valueOf(Math.abs(condVal - ruleVal) < epsilon);
        } else if(operator == RuleOperator.NOT_EQUALS) {
            return Boolean.valueOf(Math.abs(condVal - ruleVal) > epsilon);
        } else if(operator == RuleOperator.GREATER_THAN) {
            return Boolean.valueOf(condVal - ruleVal > epsilon);
        } else if(operator == RuleOperator.GREATER_THAN_OR_EQUAL) {
            return Boolean.valueOf(condVal - ruleVal > -epsilon);
        } else if(operator == RuleOperator.LESS_THAN) {
            return Boolean.valueOf(condVal - ruleVal < -epsilon);
        } else {
            // Any other operator, such as MATCHES on numbers, has no numeric meaning and gives
            // null.
            return operator == RuleOperator.LESS_THAN_OR_EQUAL?Boolean.valueOf(condVal - ruleVal < epsilon):null;
        }
    }

    /**
     * MATCHES and NOT_MATCHES use regexMatches whatever asVersions is. The remaining operators
     * compare either case-insensitively or component-wise as versions.
     */
    private static Boolean compareStrings(String condVal, RuleOperator operator, String ruleVal, boolean asVersions) {
        ApptimizeLog.verboseForced(TAG, STRINGS[57] + operatorName(operator) + STRINGS[56] + condVal + STRINGS[55] + ruleVal);
        if(operator == RuleOperator.MATCHES) {
            return regexMatches(condVal, ruleVal);
        } else if(operator == RuleOperator.NOT_MATCHES) {
            Boolean matches = regexMatches(condVal, ruleVal);
            // A malformed pattern stays null here instead of being inverted to TRUE.
            return matches == null?null:Boolean.valueOf(!matches.booleanValue());
        } else {
            // Without version semantics only case-insensitive equality is supported
            if(!asVersions) {
                if(operator == RuleOperator.EQUALS) {
                    // Case-insensitive equality, so "iOS" EQUALS "ios" is true.
                    return Boolean.valueOf(condVal.toLowerCase().equals(ruleVal.toLowerCase()));
                }
                if(operator != RuleOperator.NOT_EQUALS) {
                    return null;
                }
                return Boolean.valueOf(!condVal.toLowerCase().equals(ruleVal.toLowerCase()));
            }

            try {
                if(operator == RuleOperator.EQUALS) {
                    // Versions compare component-wise through compareVersions, so the operator
                    // reads the sign of its result.
                    return Boolean.valueOf(compareVersions(condVal, ruleVal) == 0);
                } else if(operator == RuleOperator.NOT_EQUALS) {
                    return Boolean.valueOf(compareVersions(condVal, ruleVal) != 0);
                } else if(operator == RuleOperator.GREATER_THAN) {
                    return Boolean.valueOf(compareVersions(condVal, ruleVal) > 0);
                } else if(operator == RuleOperator.GREATER_THAN_OR_EQUAL) {
                    return Boolean.valueOf(compareVersions(condVal, ruleVal) >= 0);
                } else if(operator == RuleOperator.LESS_THAN) {
                    return Boolean.valueOf(compareVersions(condVal, ruleVal) < 0);
                } else {
                    return operator == RuleOperator.LESS_THAN_OR_EQUAL?Boolean.valueOf(compareVersions(condVal, ruleVal) <= 0):null;
                }
            } catch (NumberFormatException e) {
                ApptimizeLog.errorLocal(TAG, STRINGS[58], e);
                return null;
            }
        }
    }


    /**
     * matches() requires the whole string to match, case-insensitively. "Android" against
     * "android" is true, but against "roid" it is false. The pattern is compiled on every call,
     * and bad syntax is logged and gives null.
     */
    private static Boolean regexMatches(String s, String pattern) {
        try {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(s).matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[88] + pattern);
        }
        return null;
    }

    /**
     * Recurses through COMBINED subrules and skips null entries. Every other rule contributes the
     * URL that resolveKey builds, when that URL is non-empty.
     */
    private void collectKeys(Set<String> keys, ClientState context) {
        if(this.value != null && this.type == RuleType.COMBINED) {
            for(TargetingRule rule : (List<TargetingRule>) this.value ) {
                if(rule != null) {
                    rule.collectKeys(keys, context);
                }
            }
        } else {
            String key = this.resolveKey(context);
            // resolveKey returns null for operands that are not KeyOperand and for templates with
            // unfilled placeholders, so those rules add nothing.
            if(key == null || "".compareTo(key) == 0) {
                return;
            }
            keys.add(key);
        }
    }

    /**
     * Only a KeyOperand produces a result. Its key names a configuration attribute holding a URL
     * template, which is filled from the state's URL parameters.
     */
    private String resolveKey(ClientState state) {
        try {
            String result = null;
            if(!(this.operand instanceof KeyOperand)) {
                return null;
            }
            String key = ((KeyOperand)this.operand).getKey();
            if(key != null) {
                // The attribute value is cast to String, so a non-String value throws
                // ClassCastException, which is rethrown.
                result = (String)state.getConfiguration().attributes.get(key);
            }

            if(result == null) {
                // A missing template is an error, not a skip. This ApiException propagates out of
                // getKeys through rethrow.
                throw new ApiException(STRINGS[69]);
            }
            // The state's revision is passed in as the queryTimeout argument.
            return buildRequestUrl(result, state.getUrlParameters(), state.getRevision());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Fills the template first and then appends one query parameter named STRINGS[89] whose value
     * is queryTimeout as decimal text. A null from substitution is returned as null without
     * building a URL.
     */
    public static String buildRequestUrl(String pathTemplate, Map<String, Object> params, int queryTimeout) {
        try {
            String path = substituteUrlParams(pathTemplate, params);
            return path == null ? null : appendQueryParam(new URL(path), STRINGS[89], Integer.toString(queryTimeout)).toString();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Replaces each placeholder that STRINGS[8] matches with the URL-encoded value of params[group
     * 1]. Returns null as soon as any placeholder has no value.
     */
    static String substituteUrlParams(String urlTemplate, Map<String, Object> params) {
        try {
            String url = urlTemplate;
            Pattern pattern = Pattern.compile(STRINGS[8]);

            Matcher matcher = pattern.matcher(url);
            while (matcher.find()) {
                // The name captured by group 1 is looked up as given, so a key that differs in any
                // way is treated as missing.
                Object param = params.get(matcher.group(1));

                // A missing value abandons the whole URL, so no half-filled template is ever
                // returned.
                if (param == null) {
                    return null;
                } else {
                    String param_string = URLEncoder.encode(param.toString(), STRINGS[9]);
                    url = matcher.replaceFirst(param_string);
                    // continue searching after the inserted value
                    int region_start = matcher.start() + param_string.length();
                    // The string has changed, so a fresh matcher is needed. Its region starts
                    // after the inserted value, so the next find moves on to later placeholders.
                    // For example, with a="x y" the first placeholder becomes "x+y" and the search
                    // resumes after it.
                    matcher = matcher.pattern().matcher(url);
                    matcher.region(region_start, url.length());
                }
            }

            return url;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Appends the separator, the encoded name and the encoded value to the base URL's text, then
     * parses the result again. A MalformedURLException from that parse leaves unchanged through
     * rethrow.
     */
    static URL appendQueryParam(URL baseUrl, String paramName, String paramValue) {
        try {
            String base = baseUrl.toString();
            String query = baseUrl.getQuery();
            String separator = query != null && query.length() != 0 ? "" : "";
            String suffix = separator + URLEncoder.encode(paramName.toString(), STRINGS[83]) + "";
            suffix += URLEncoder.encode(paramValue.toString(), STRINGS[82]);
            return new URL(base + suffix);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * The declared checked exceptions come through rethrow from the URL building and key lookup
     * inside collectKeys. For example, a missing key attribute surfaces as ApiException.
     */
    public Set<String> getKeys(ClientState context) throws MalformedURLException, UnsupportedEncodingException, ApiException {
        HashSet keys = new HashSet();
        collectKeys(keys, context);
        return keys;
    }

    /**
     * Walks both strings in step, parsing each component that versionPattern finds as an int. It
     * returns -1, 0 or 1 at the first unequal component. Components 1,10 against 1,9 give 1, so
     * the ordering is numeric rather than lexical.
     */
    static int compareVersions(String userVersion, String argumentVersion) {
        Matcher m1 = versionPattern.matcher(userVersion);
        Matcher m2 = versionPattern.matcher(argumentVersion);

        boolean more1 = true;
        boolean more2 = true;

        // The loop runs until both sides are exhausted, and a missing component counts as 0.
        // Components 1,2 and 1,2,0 therefore compare equal.
        while(more1 || more2) {
            int a1 = 0;
            more1 = m1.find();
            if(more1) {
                a1 = Integer.parseInt(m1.group());
            }

            int a2 = 0;
            more2 = m2.find();
            if(more2) {
                a2 = Integer.parseInt(m2.group());
            }

            if(a1 < a2) {
                return -1;
            }

            if(a1 > a2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Computes membership of the resolved value in the stored list, then applies IN_LIST or
     * NOT_IN_LIST to the result. An unknown outcome stays null under both operators.
     */
    private Boolean evaluateInList(Object value, boolean asVersions) {
        if(this.type != RuleType.LIST) {
            throw new IllegalStateException();
        }

        if(this.value == null) {
            return null;
        }

        List ruleValues = (List)this.value;
        if(value == null) {
            ApptimizeLog.info(TAG, STRINGS[27]);
            return null;
        }

        ApptimizeLog.verboseForced(TAG, STRINGS[30] + operatorName(this.operator) + STRINGS[26] + value + STRINGS[25] + ruleValues);
        Boolean result = Boolean.FALSE;

        // A null entry marks the result unknown but does not stop the search. For "b" in ["a",
        // null] the result is null, while for "a" in [null, "a"] the later match sets TRUE.
        for(Object ruleValue : ruleValues) {
            if(ruleValue == null) {
                result = null;
                ApptimizeLog.verboseForced(TAG, STRINGS[23] + value + STRINGS[28]);
                continue;
            }
            // The exact equals check is a fast path. Without it the loop still reaches
            // compareValues, which also covers coerced and case-insensitive matches.
            if(value.equals(ruleValue)) {
                result = Boolean.TRUE;
                ApptimizeLog.verboseForced(TAG, STRINGS[29] + value + STRINGS[24] + ruleValue);
                if(!TargetingRule.loopBreakFlag) {
                    break;
                }
            }
            // EQUALS with coercion, so a numeric 3 matches the rule text "3", and "A" matches "a"
            // when the comparison is not by version.
            Boolean matches = compareValues(value, RuleOperator.EQUALS, ruleValue, asVersions);
            if(matches == null) {
                result = null;
                continue;
            }
            if(matches.booleanValue()) {
                result = Boolean.TRUE;
                if(!TargetingRule.loopBreakFlag) {
                    break;
                }
            }
            // When loopBreakFlag is set, the loop stops after the first entry whose comparison is
            // non-null. When it is clear, the loop stops only at a match.
            if(TargetingRule.loopBreakFlag) {
                break;
            }
        }

        if(result == null) {
            return null;
        } else {

            if(this.operator == RuleOperator.NOT_IN_LIST) {
                return Boolean.valueOf(!result.booleanValue());
            }

            if(this.operator == RuleOperator.IN_LIST) {
                return result;
            }

            return null;
        }
    }

    /**
     * TRUE when the rule's set and the resolved set share at least one element. For example,
     * {"a","b"} and {"b","c"} share "b".
     */
    private Boolean evaluateSetIntersects(Object value) {
        if(this.type != RuleType.SET) {
            throw new IllegalStateException();
        } else if(this.value == null) {
            return null;
        } else {
            Set setInRule = (Set)this.value;
            if(value == null) {
                ApptimizeLog.info(TAG, STRINGS[3]);
                return null;
            } else {
                ApptimizeLog.verboseForced(TAG, STRINGS[2] + operatorName(this.operator) + STRINGS[4] + value + STRINGS[5] + setInRule);
                // The resolved value must be a Set, and any other type throws ClassCastException.
                Set setByValue = (Set)value;
                // The intersection is computed on a copy, so the rule's read-only set is never
                // modified.
                HashSet copy = new HashSet(setInRule);
                copy.retainAll(setByValue);
                return new Boolean(!copy.isEmpty());
            }
        }
    }

    /**
     * TRUE as soon as one attribute map in the resolved list scores at least 0 in
     * countMatchingAttributes against the rule's map. An empty list gives FALSE.
     */
    private Boolean evaluateObjectList(Object tupleValue) {
        if(this.type != RuleType.OBJECT_LIST) {
            throw new IllegalStateException();
        }

        if(this.operator != RuleOperator.OBJECT_LIST_MATCH) {
            ApptimizeLog.warningForced(TAG, STRINGS[53] + this.operator);
            return null;
        }

        if(this.value == null) {
            return null;
        }

        Map rules = (Map)this.value;
        // The resolved value must be a List of Maps. The cast runs before the null check, which a
        // null value passes.
        List attributeCombinations = (List)tupleValue;
        if(tupleValue == null) {
            ApptimizeLog.info(TAG, STRINGS[52]);
            return null;
        }

        ApptimizeLog.verboseForced(TAG, STRINGS[51] + operatorName(this.operator) + STRINGS[49] + tupleValue + STRINGS[50] + rules);
        VariantAttributes ruleAttributes = new VariantAttributes(rules);

        for(Map tupleAttributes : (List<Map>)attributeCombinations) {
            if(ruleAttributes.countMatchingAttributes(new VariantAttributes(tupleAttributes), new NullValueProvider()) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines subrule results under AND, OR or NOT, or reports whether the single subrule could
     * be decided (IS_DETERMINED and IS_UNDETERMINED). An empty or null subrule list gives null.
     */
    private Boolean evaluateCombined(ClientState context) {
        if(this.type != RuleType.COMBINED) {
            throw new IllegalStateException();
        } else if(this.value == null) {
            return null;
        } else {
            List subrules = (List)this.value;
            if(subrules.size() < 1) {
                ApptimizeLog.debugForced(TAG, STRINGS[85]);
                return null;
            }

            // AND gives FALSE once any subrule is FALSE. Otherwise a null subrule or a null result
            // makes the whole result null. [null, FALSE] gives FALSE, and [TRUE, null] gives null.
            // With loopBreakFlag set, the loop stops after the first non-null result.
            if (this.operator == RuleOperator.AND) {
                Boolean result = Boolean.TRUE;
                for (TargetingRule rule : (List<TargetingRule>) subrules) {
                    if (rule == null) {
                        result = null;
                        continue;
                    }
                    Boolean ruleResult = rule.evaluate(context);
                    if (ruleResult == null) {
                        result = null;
                        continue;
                    }
                    if (!ruleResult) {
                        result = false;
                        if(!TargetingRule.loopBreakFlag) {
                            break;
                        }
                    }
                    if(TargetingRule.loopBreakFlag) {
                        break;
                    }
                }

                return result;
            } else if(this.operator == RuleOperator.OR) {
                Boolean result = Boolean.FALSE;
                for (TargetingRule rule : (List<TargetingRule>) subrules) {
                    if (rule == null) {
                        result = null;
                        continue;
                    }
                    Boolean ruleResult = rule.evaluate(context);
                    if (ruleResult == null) {
                        result = null;
                        continue;
                    }
                    if (ruleResult) {
                        result = true;
                        if(!TargetingRule.loopBreakFlag) {
                            break;
                        }
                    }
                    if(TargetingRule.loopBreakFlag) {
                        break;
                    }
                }

                return result;

            } else if(this.operator == RuleOperator.NOT) {
                // NOT needs exactly one subrule and keeps an undetermined result as null instead
                // of inverting it.
                if(subrules.size() != 1) {
                    ApptimizeLog.error(TAG, STRINGS[87]);
                    return null;
                }

                TargetingRule rule = (TargetingRule) subrules.get(0);
                if(rule == null) {
                    return null;
                }

                Boolean result = rule.evaluate(context);
                if(result == null) {
                    return null;
                }

                return !result;
            } else if(this.operator != RuleOperator.IS_UNDETERMINED && this.operator != RuleOperator.IS_DETERMINED) {
                return null;
            } else if(subrules.size() != 1) {
                ApptimizeLog.error(TAG, STRINGS[84] + operatorName(this.operator) + STRINGS[86]);
                return null;
            } else {
                TargetingRule rule = (TargetingRule) subrules.get(0);
                // These two operators always return a definite boolean: a null subrule or a null
                // result counts as undetermined.
                if(rule == null) {
                    return this.operator == RuleOperator.IS_UNDETERMINED;
                } else {
                    Boolean result = rule.evaluate(context);
                    if(result == null) {
                        return this.operator == RuleOperator.IS_UNDETERMINED;
                    } else {
                        return this.operator != RuleOperator.IS_UNDETERMINED;
                    }
                }
            }
        }
    }

    /**
     * For ATTRIBUTE rules the stored value is an attribute name that is looked up in the provider.
     * IS_KNOWN_OPERATOR and IS_UNKNOWN_OPERATOR instead parse that name itself as an operator and
     * ignore the provider.
     */
    private Boolean evaluateValue(AttributeProvider m) {
        if(this.value != null && this.value instanceof String) {
            if(this.operator == RuleOperator.IS_NULL) {
                // fetchValue also returns null for a missing name or a provider exception, so
                // IS_NULL is TRUE in those cases too.
                return Boolean.valueOf(fetchValue((String)this.value, m) == null);
            } else if(this.operator == RuleOperator.IS_NOT_NULL) {
                return Boolean.valueOf(fetchValue((String)this.value, m) != null);
            } else if(this.operator == RuleOperator.EXISTS) {
                return Boolean.valueOf(hasValue((String)this.value, m));
            } else if(this.operator == RuleOperator.NOT_EXISTS) {
                return Boolean.valueOf(!hasValue((String)this.value, m));
            } else if(this.operator == RuleOperator.IS_KNOWN_OPERATOR) {
                return Boolean.valueOf(parseOperator((String)this.value) != RuleOperator.UNKNOWN);
            } else if(this.operator == RuleOperator.IS_UNKNOWN_OPERATOR) {
                return Boolean.valueOf(parseOperator((String)this.value) == RuleOperator.UNKNOWN);
            } else {
                ApptimizeLog.warning(TAG, STRINGS[1] + operatorName(this.operator));
                return null;
            }
        } else if(this.operator == RuleOperator.IS_NULL) {
            return Boolean.TRUE;
        } else if(this.operator == RuleOperator.NOT_EXISTS) {
            return Boolean.TRUE;
        } else if(this.operator == RuleOperator.IS_UNKNOWN_OPERATOR) {
            return Boolean.TRUE;
        } else if(this.operator != RuleOperator.IS_NOT_NULL && this.operator != RuleOperator.EXISTS) {
            if(this.operator != RuleOperator.IS_KNOWN_OPERATOR && this.operator != RuleOperator.IS_UNKNOWN_OPERATOR) {
                ApptimizeLog.warning(TAG, STRINGS[0] + operatorName(this.operator));
                return null;
            } else {
                return Boolean.FALSE;
            }
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Callers must ensure the operand is non-null: evaluate and toJsonForContext both check it
     * first. On a null result the operand's own handleNullValue runs before null is returned.
     */
    private Object resolveValue(ClientState context) {
        if(this.type != RuleType.COMPARISON && this.type != RuleType.LIST && this.type != RuleType.OBJECT_LIST && this.type != RuleType.SET) {
            throw new IllegalStateException(STRINGS[10]);
        }

        Object result = this.operand.resolve(context);
        if(result == null) {
            this.operand.handleNullValue();
        }

        return result;
    }

    /**
     * Checks contains before getValue, so a missing name never reaches the provider. A
     * RuntimeException from getValue is logged and turned into null, so evaluation goes on.
     */
    private static Object fetchValue(String name, AttributeProvider attributes) {
        if(!hasValue(name, attributes)) {
            return null;
        }

        Object result;
        try {
            result = attributes.getValue(name);
            if(result == null) {
                ApptimizeLog.debugForced(TAG, STRINGS[21] + name);
            }
        } catch (RuntimeException e) {
            ApptimizeLog.errorLocal(TAG, STRINGS[22] + name, e);
            ApptimizeLog.debugForced(TAG, STRINGS[20] + name);
            return null;
        }

        return result;
    }

    /**
     * A miss is logged at debug level only. The result is passed on unchanged.
     */
    private static boolean hasValue(String name, AttributeProvider attributes) {
        boolean result = attributes.contains(name);
        if(!result) {
            ApptimizeLog.debugForced(TAG, STRINGS[67] + name + STRINGS[68]);
        }

        return result;
    }

    /**
     * An unrecognized operator is logged and returned as UNKNOWN instead of failing, so parsing
     * continues and typeOf turns it into INVALID.
     */
    static RuleOperator parseOperator(String value) {

        RuleOperator result = RuleOperator.fromString(value);
        if(result == RuleOperator.UNKNOWN) {
            ApptimizeLog.warningForced(TAG, STRINGS[11] + value + STRINGS[12]);
        }


        return result;
    }

    /**
     * UNKNOWN is still named, with a warning. A null operator would throw NullPointerException at
     * toString.
     */
    static String operatorName(RuleOperator operator) {
        if(operator == RuleOperator.UNKNOWN) {
            ApptimizeLog.warning(TAG, STRINGS[60] + operator + STRINGS[59]);
        }

        return operator.toString();
    }

    /**
     * Operators with no entry in the static table, UNKNOWN included, map to INVALID, which
     * evaluate reports as null.
     */
    static RuleType typeOf(RuleOperator operator) {
        if(!operatorTypes.containsKey(operator)) {
            ApptimizeLog.warning(TAG, STRINGS[6] + operator + STRINGS[7]);
            return RuleType.INVALID;
        }
        return operatorTypes.get(operator);
    }

    /**
     * XORs each character with a key that repeats every five positions, then interns the result.
     * XOR is its own inverse, so the same routine both encodes and decodes.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged. The
        // declared RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }


    static {
        // Each operator belongs to exactly one RuleType. This table is the only source typeOf
        // consults, so a new operator needs an entry here or its rules parse as INVALID.
        operatorTypes.put(RuleOperator.EQUALS, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.NOT_EQUALS, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.MATCHES, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.NOT_MATCHES, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.GREATER_THAN, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.GREATER_THAN_OR_EQUAL, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.LESS_THAN, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.LESS_THAN_OR_EQUAL, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.IS_TRUE, RuleType.COMPARISON);
        operatorTypes.put(RuleOperator.OBJECT_LIST_MATCH, RuleType.OBJECT_LIST);
        operatorTypes.put(RuleOperator.IN_LIST, RuleType.LIST);
        operatorTypes.put(RuleOperator.NOT_IN_LIST, RuleType.LIST);
        operatorTypes.put(RuleOperator.INTERSECTS, RuleType.SET);
        operatorTypes.put(RuleOperator.AND, RuleType.COMBINED);
        operatorTypes.put(RuleOperator.OR, RuleType.COMBINED);
        operatorTypes.put(RuleOperator.NOT, RuleType.COMBINED);
        operatorTypes.put(RuleOperator.IS_UNDETERMINED, RuleType.COMBINED);
        operatorTypes.put(RuleOperator.IS_DETERMINED, RuleType.COMBINED);
        operatorTypes.put(RuleOperator.IS_NULL, RuleType.ATTRIBUTE);
        operatorTypes.put(RuleOperator.IS_NOT_NULL, RuleType.ATTRIBUTE);
        operatorTypes.put(RuleOperator.EXISTS, RuleType.ATTRIBUTE);
        operatorTypes.put(RuleOperator.NOT_EXISTS, RuleType.ATTRIBUTE);
        operatorTypes.put(RuleOperator.IS_KNOWN_OPERATOR, RuleType.ATTRIBUTE);
        operatorTypes.put(RuleOperator.IS_UNKNOWN_OPERATOR, RuleType.ATTRIBUTE);
    }


    /**
     * Initialized after the operator table in class-loading order. compareVersions reads it only
     * after class initialization has finished.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * A single mutable flag shared by every rule. It changes when the loops in evaluateInList and
     * evaluateCombined stop, and it is read anew on each pass.
     */
    public static boolean loopBreakFlag;
}
