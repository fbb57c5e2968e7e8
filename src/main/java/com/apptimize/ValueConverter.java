/*
 * Turns override values into override-targeted settings, variants and experiment definitions.
 * convertValues is the core step: it maps each supported source type to a list of settings,
 * returns null when the source has no value and throws on unknown types. buildEntry and
 * buildResult wrap that list into a Variant and then an ExperimentDefinition. putResult and
 * putNamedResult store the results by id or by setting key. collectMatching applies the same
 * conversion to named entries of a V3 config.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueConverter {
    /**
     * Texts filled by the static block: index 1 prefixes variant labels and index 0 is the message
     * for unsupported source types.
     */
    private static final String[] messages;

    static {
        // Decodes the obfuscated string constants.
        String[] encoded = {"", ""};
        // Each character is XORed with one of five keys chosen by its index modulo 5, and intern()
        // makes equal results share one instance.
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 61;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 85;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }

    public static void putResult(OverrideRule overrideRule, Map<Long, ExperimentDefinition> map) {
        long id = overrideRule.source.getId();
        ExperimentDefinition buildResult = buildResult(overrideRule);
        // A source with no value adds nothing and leaves any existing mapping for this id
        // untouched.
        if (buildResult == null) {
            return;
        }
        map.put(Long.valueOf(id), buildResult);
    }

    public static void putNamedResult(OverrideRule overrideRule, Map<String, VariableSetting> map, Map<String, Long> map2) {
        long id = overrideRule.source.getId();
        ExperimentDefinition buildResult = buildResult(overrideRule);
        // Skipped when there is no result or the variant has no settings, so get(0) below cannot
        // fail.
        if (buildResult == null || buildResult.variant.getSettings().isEmpty()) {
            return;
        }
        VariantSetting buildFlags = buildResult.variant.getSettings().get(0);
        // Only the first setting is used, and only if it is a VariableSetting. Both maps are keyed
        // by its key, so a later rule with the same key replaces the earlier setting and id.
        if (buildFlags instanceof VariableSetting) {
            VariableSetting variant2 = (VariableSetting) buildFlags;
            map.put(variant2.getKey(), variant2);
            map2.put(variant2.getKey(), Long.valueOf(id));
        }
    }

    public static ExperimentDefinition buildResult(OverrideRule overrideRule) {
        Variant buildEntry = buildEntry(overrideRule.source, overrideRule.name);
        if (buildEntry == null) {
            return null;
        }
        // Pairs the variant with the rule's own settings; a null from buildEntry passes straight
        // through.
        return new ExperimentDefinition(buildEntry, overrideRule.settings);
    }

    private static Variant buildEntry(OverrideValue valueSource, String str) {
        long id = valueSource.getId();
        // The label is messages[1] followed by the decimal id; for example, id 42 gives
        // messages[1] + "42".
        String str2 = messages[1] + String.valueOf(id);
        List<VariantSetting> convertValues = convertValues(valueSource, str);
        if (convertValues == null) {
            return null;
        }
        // Built with OVERRIDE targeting and visibility; returns null when the source had no value.
        return new Variant(TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE, id, null, str, null, str2, convertValues, null, 1, 1);
    }

    public static List<VariantSetting> convertValues(OverrideValue valueSource, String str) {
        // When OverrideValue.flag is true, the list branch stops after its first RuleGroup and at
        // most that group's first ConfigGroup.
        boolean z = OverrideValue.flag;
        // Dispatches on the concrete source type; a long source skips this block and reaches the
        // final return without a null check.
        if (!(valueSource instanceof LongValueSource)) {
            if (valueSource instanceof StringValueSource) {
                String value = ((StringValueSource) valueSource).getValue();
                if (value == null) {
                    // A null String, Integer or Double value makes the whole conversion return
                    // null, which buildEntry and collectMatching treat as no override.
                    return null;
                }
                return Collections.singletonList(new StringSetting(str, value, false, TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE));
            } else if (valueSource instanceof IntegerValueSource) {
                Integer value2 = ((IntegerValueSource) valueSource).getValue();
                if (value2 == null) {
                    return null;
                }
                return Collections.singletonList(new IntegerSetting(str, value2, false, TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE));
            } else if (valueSource instanceof DoubleValueSource) {
                Double value3 = ((DoubleValueSource) valueSource).getValue();
                if (value3 == null) {
                    return null;
                }
                return Collections.singletonList(new DoubleSetting(str, value3, false, TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE));
            } else if (valueSource instanceof ListValueSource) {
                // Every ConfigGroup of every RuleGroup becomes one EntrySetting, in order. An
                // empty list gives an empty result, not null.
                ArrayList arrayList = new ArrayList();
                for (RuleGroup ruleGroup : ((ListValueSource) valueSource).getValues()) {
                    for (ConfigGroup configGroup : ruleGroup.rules.items) {
                        arrayList.add(new EntrySetting(configGroup, TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE));
                        if (z) {
                            break;
                        }
                    }
                    if (z) {
                        return arrayList;
                    }
                }
                return arrayList;
            } else {
                // Any other source type throws here, and the exception propagates out of
                // buildResult, putResult, putNamedResult and collectMatching.
                throw new IllegalArgumentException(messages[0]);
            }
        }
        return Collections.singletonList(new LongSetting(str, ((LongValueSource) valueSource).getValue(), false, TargetingRules.OVERRIDE, VisibilityRules.OVERRIDE));
    }

    public static Map<String, VariableSetting> collectMatching(StateRecord context2, Set<String> set) {
        boolean z = OverrideValue.flag;
        HashMap hashMap = new HashMap();
        // Only ExperimentConfigV3 configs are searched; any other config yields an empty map.
        if (context2.getConfig() instanceof ExperimentConfigV3) {
            for (ExperimentEntry experimentEntry : ((ExperimentConfigV3) context2.getConfig()).getEntries()) {
                // Entries are matched by name against set; entries that do not match or have no
                // source are skipped.
                if (set.contains(experimentEntry.getName())) {
                    OverrideValue source = experimentEntry.getSource();
                    if (source != null) {
                        List<VariantSetting> values = convertValues(source, experimentEntry.getName());
                        // As in putNamedResult, only the first converted setting counts, and only
                        // if it is a VariableSetting; a later entry with the same key overwrites
                        // it.
                        VariantSetting buildFlags = values == null || values.isEmpty() ? null : values.get(0);
                        if (buildFlags != null && (buildFlags instanceof VariableSetting)) {
                            VariableSetting variant2 = (VariableSetting) buildFlags;
                            hashMap.put(variant2.getKey(), variant2);
                        }
                    }
                }
                // With OverrideValue.flag set, the loop ends after the first entry, whether or not
                // it matched.
                if (z) {
                    break;
                }
            }
        }
        return hashMap;
    }
}
