/*
 * Checks the experiment model without any server, building configs and targeting rules through
 * their private constructors by reflection and client state from small map and set helpers. The
 * tests cover walking a config of two experiments and writing it back as JSON, evaluating
 * targeting rules that return true, false or null, sampling a user in or out, listing a snapshot's
 * enrolled variants, reporting enrollment changes through reconcile, applying override values, and
 * merging attributes kept under namespace prefixes. The UserSampler test changes static state and
 * puts it back in its finally block.
 */
package com.apptimize;

import static com.apptimize.AttributeNamespace.DEVICE_ATTRIBUTES;
import static com.apptimize.AttributeNamespace.USER_ATTRIBUTES;
import static com.apptimize.RuleOperator.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentModelTest {
    /**
     * These shared targeting and visibility rules are passed to every model object the tests
     * build.
     */
    private static final TargetingRules ANYONE = TargetingRules.OVERRIDE;
    private static final VisibilityRules SHOWN = VisibilityRules.OVERRIDE;
    private static final StringSetting RED = new StringSetting("color", "red", false, ANYONE, SHOWN);
    /**
     * An empty config group, used as the setting of variant 12 and expected back from getActions.
     */
    private static final ConfigGroup GROUP = new ConfigGroup(new ArrayList<>(), new ArrayList<>());

    /**
     * Reads the arguments as alternating key and value; an odd count throws
     * ArrayIndexOutOfBoundsException, and null values are allowed (used to remove an attribute).
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static <T> Set<T> set(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Only the ids, the experiment name and the settings vary; the variant name is built from the
     * id, for example v11, and the last three arguments are fixed.
     */
    private static Variant variant(long id, long experimentId, String experimentName, VariantSetting... settings) {
        return new Variant(ANYONE, SHOWN, id, experimentId, experimentName, "ab", "v" + id, Arrays.asList(settings),
                1000L, 1, 0);
    }

    private static Experiment experiment(long id, String name, Variant... variants) {
        return new Experiment(id, name, null, Arrays.asList(variants), ANYONE, SHOWN);
    }

    // The program builds its configs through this private constructor (in fromJsonV4).
    private static ExperimentConfig config(List<EventRule> events, Experiment... experiments) throws Exception {
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, TargetingRules.class, VisibilityRules.class, List.class, List.class,
                List.class, List.class);
        c.setAccessible(true);
        return c.newInstance(4, "app", 7, Collections.emptyList(), Arrays.asList("key"), ANYONE, SHOWN,
                Arrays.asList(experiments), events, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Experiment 1 has variant 11 with RED and variant 12 with the empty group; experiment 2 has
     * variant 21 with no settings.
     */
    private static ExperimentConfig twoExperiments() throws Exception {
        return config(Collections.emptyList(), experiment(1, "one", variant(11, 1, "one", RED),
                variant(12, 1, "one", new EntrySetting(GROUP, ANYONE, SHOWN))), experiment(2, "two", variant(21, 2, "two")));
    }

    // The program builds its rules through this private constructor (in fromJson).
    private static TargetingRule rule(RuleOperand operand, RuleOperator operator, Object value) throws Exception {
        Constructor<TargetingRule> c = TargetingRule.class.getDeclaredConstructor(RuleType.class, RuleOperand.class,
                RuleOperator.class, Object.class, ConfigContext.class);
        c.setAccessible(true);
        return c.newInstance(TargetingRule.typeOf(operator), operand, operator, value, null);
    }

    /**
     * A compound rule has no operand; its value is the list of sub-rules.
     */
    private static TargetingRule all(RuleOperator operator, TargetingRule... rules) throws Exception {
        return rule(null, operator, Arrays.asList(rules));
    }

    private static ClientState client(AttributeSource source, Map<String, Object> user, Map<String, Object> device,
                                      List<Map<String, Object>> sets, Map<String, Set<String>> groups) {
        return new ClientState(source, user, device, new HashMap<>(), sets, groups, ConfigOptions.DEFAULT, 1);
    }

    private static StateRecord state(VersionedConfig config) {
        return new StateRecord("app", "user", null, null, config, new HashSet<>(), "id", true);
    }

    /**
     * The enrolled ids go into a set, so a repeated id counts once.
     */
    private static ExperimentSnapshot snapshot(VersionedConfig config, Map<String, VariableSetting> values, Long... enrolled) {
        return new ExperimentSnapshot(state(config), new HashMap<>(), values, new HashMap<>(), set(enrolled),
                new HashSet<>(), new ArrayList<>());
    }

    /**
     * Each callback is logged as "+variant/experiment" or "-variant reason".
     */
    private static List<String> reconcile(ExperimentSnapshot pre, ExperimentSnapshot post) {
        final List<String> events = new ArrayList<>();
        ExperimentSnapshot.reconcile(pre, post, new EnrollmentListener() {
            @Override
            public void onEnrolled(Variant variant) {
                events.add("+" + variant.getId() + "/" + variant.getExperimentId());
            }

            @Override
            public void onUnenrolled(Variant variant, Apptimize.UnenrollmentReason reason) {
                events.add("-" + variant.getId() + " " + reason);
            }
        });
        // Sorting removes any dependence on callback order; '+' sorts before '-', so a join is
        // listed before a leave, as in [+21/2, -11 EXPERIMENT_STOPPED].
        Collections.sort(events);
        return events;
    }

    @Test
    public void configWithTwoExperimentsIsWalkedAndWrittenBack() throws Exception {
        ExperimentConfig config = twoExperiments();
        List<Long> variantIds = new ArrayList<>();
        for (Variant variant : config.collectVariants()) {
            variantIds.add(variant.getId());
        }
        // Variants come in experiment order, then in each experiment's variant order.
        assertEquals(Arrays.asList(11L, 12L, 21L), variantIds);
        // collectResults gives one entry per experiment, with experiment 2 second.
        assertEquals(2, config.collectResults().get(1).getId());
        assertEquals(2, config.collectResults().size());
        assertEquals(Long.valueOf(2), config.findAt(21).getExperimentId());
        assertNull(config.findAt(1)); // an experiment id is no variant id
        // Variant 12's entry setting gives the one action; RED gives none.
        assertEquals(Collections.singletonList(GROUP), config.getActions());

        // Every field is written under the one blank key, so the experiments array is all that is left ...
        JSONObject json = config.toJson();
        assertEquals(1, json.length());
        JSONArray experiments = json.getJSONArray(json.keys().next());
        // The experiments array keeps config order, so index 1 is experiment two.
        assertEquals(21L, Experiment.fromJson(experiments.getJSONObject(1), null).getVariants().get(0).getId());
        assertEquals(RED, Experiment.fromJson(experiments.getJSONObject(0), null).getVariants().get(0).getSettings().get(0));
        // ... and fromJsonV4's first read, the format version, finds that array instead of an int.
        try {
            ExperimentConfig.fromJsonV4(json, null);
            fail("the blank keys leave no version to read");
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
    }

    @Test
    public void targetingRuleMatchesRejectsOrStaysUndeterminedForEachOperatorFamily() throws Exception {
        ClientState state = client(() -> map("name", "x"), map("country", "US", "age", 30, "vip", true),
                map("apiLevel", 35, "os", "14.1"), Arrays.asList(map("plan", "free"), map("plan", "pro", "seats", "5")),
                Collections.singletonMap("segments", Collections.singleton("gold")));
        RuleOperand country = new LiteralOperand("country");
        RuleOperand apiLevel = new VersionOperand("apiLevel");
        // The stored value is US, so the true result shows EQUALS compares text without regard to
        // case.
        TargetingRule yes = rule(country, EQUALS, "us");
        TargetingRule no = rule(country, EQUALS, "de");

        assertEquals(true, yes.evaluate(state));
        assertEquals(false, no.evaluate(state));
        assertEquals(true, rule(country, MATCHES, "u.").evaluate(state));
        // The rule value is the text 21 and the attribute the number 30, yet the comparison yields
        // true.
        assertEquals(true, rule(new LiteralOperand("age"), GREATER_THAN, "21").evaluate(state));
        assertEquals(true, rule(new LiteralOperand("vip"), IS_TRUE, null).evaluate(state));
        assertEquals(true, rule(apiLevel, GREATER_THAN_OR_EQUAL, 30).evaluate(state));
        assertEquals(false, rule(apiLevel, LESS_THAN, 30).evaluate(state));

        // IN_LIST is true when the attribute equals any item of the list.
        assertEquals(true, rule(country, IN_LIST, Arrays.asList("ca", "us")).evaluate(state));
        assertEquals(false, rule(country, IN_LIST, Arrays.asList("ca", "de")).evaluate(state));
        assertEquals(true, rule(country, NOT_IN_LIST, Arrays.asList("ca")).evaluate(state));

        // INTERSECTS is true when the named group set shares an item with the rule's set; gold is
        // shared here.
        assertEquals(true, rule(new SetOperand("segments"), INTERSECTS, set("beta", "gold")).evaluate(state));
        assertEquals(false, rule(new SetOperand("segments"), INTERSECTS, set("beta")).evaluate(state));

        RuleOperand plan = new ContextOperand("plan", null);
        // OBJECT_LIST_MATCH is true when some map in the list has the wanted pairs; the second map
        // matches even with its extra seats key.
        assertEquals(true, rule(plan, OBJECT_LIST_MATCH, map("plan", "pro")).evaluate(state));
        assertEquals(false, rule(plan, OBJECT_LIST_MATCH, map("plan", "team")).evaluate(state));

        // EXISTS and IS_NULL take the attribute name as their value; name is only in the attribute
        // source's map.
        assertEquals(true, rule(null, EXISTS, "name").evaluate(state));
        assertEquals(false, rule(null, EXISTS, "missing").evaluate(state));
        assertEquals(false, rule(null, IS_NULL, "name").evaluate(state));

        assertEquals(false, all(AND, yes, no).evaluate(state));
        assertEquals(true, all(OR, no, yes).evaluate(state));
        assertEquals(false, all(NOT, yes).evaluate(state));

        TargetingRule unknown = rule(new LiteralOperand("city"), EQUALS, "x");
        // An attribute the state lacks gives null, the undetermined result, rather than false.
        assertNull(unknown.evaluate(state));
        assertNull(rule(country, GREATER_THAN, 5).evaluate(state)); // text against number
        // Version strings: the blank version pattern yields no number, so the comparison stays undetermined.
        assertNull(rule(new VersionOperand("os"), GREATER_THAN, "13").evaluate(state));
        // AND with one true and one undetermined rule stays undetermined, but one false rule makes
        // it false; OR turns true on any true rule and stays undetermined beside false.
        assertNull(all(AND, yes, unknown).evaluate(state));
        assertEquals(false, all(AND, unknown, no).evaluate(state));
        assertEquals(true, all(OR, unknown, yes).evaluate(state));
        assertNull(all(OR, no, unknown).evaluate(state));
        assertNull(all(NOT, yes, no).evaluate(state)); // NOT takes exactly one rule
        // IS_UNDETERMINED turns the null result of its rule into true.
        assertEquals(true, all(IS_UNDETERMINED, unknown).evaluate(state));
        // Operand, operator and value share the blank key: read back, all five operand kinds are present.
        try {
            TargetingRule.fromJson(yes.toJson(), null);
            fail("a rule with several operands is refused");
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
    }

    @Test
    public void userIsSampledInOrOutAndKeepsTheBucket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String middle = "00000000-0000-0000-0000-000008000000"; // sample position 0.5
        String low = "00000000-0000-0000-0000-000000000001";
        try {
            UserSampler.initialize(context, middle, new SampleCriteria(false, true));
            assertTrue(UserSampler.isEnabled());
            assertFalse(UserSampler.isExcluded());
            // The bucket is kept, so initializing again with the same id gives the same value.
            int bucket = UserSampler.getStateValue();
            UserSampler.initialize(context, middle, new SampleCriteria(false, true));
            assertEquals(bucket, UserSampler.getStateValue());

            UserSampler.initialize(context, low, new SampleCriteria(false, true));
            assertTrue(UserSampler.isExcluded()); // the lowest 5% are excluded
            UserSampler.initialize(context, "00000000-0000-0000-0000-00000fffffff", new SampleCriteria(false, true));
            assertFalse(UserSampler.isEnabled()); // the top position is outside the sample
            // With the second criterion false, sampling stays off even at the middle position.
            UserSampler.initialize(context, middle, new SampleCriteria(false, false));
            assertFalse(UserSampler.isEnabled());
            // With the first criterion true the lowest id is sampled in.
            UserSampler.initialize(context, low, new SampleCriteria(true, true));
            assertTrue(UserSampler.isEnabled());
            assertFalse(UserSampler.isExcluded()); // bypassed sampling excludes no one
        } finally {
            // Both static fields go back to NEW, so the next test does not start from this test's
            // sampling state.
            for (String name : new String[]{"state", "persistedState"}) {
                Field field = UserSampler.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, SampleState.NEW);
            }
        }
    }

    @Test
    public void snapshotListsTheEnrolledVariants() throws Exception {
        ExperimentConfig config = twoExperiments();
        ExperimentSnapshot snapshot = snapshot(config, new HashMap<>(), 11L, 21L, 99L);
        Set<Long> listed = new HashSet<>();
        for (Variant variant : snapshot.filterRecords(snapshot.getExperimentIds())) {
            listed.add(variant.getId());
        }
        assertEquals(set(11L, 21L), listed); // 99 is in no experiment
        // The snapshot hands back the same config object it was built with.
        assertSame(config, snapshot.getConfigFeed());

        // This config lists no variants, so enrolled variant 11 cannot be found in it and the list
        // is empty.
        ExperimentSnapshot older = snapshot(new ExperimentConfigV3(1, Arrays.asList("key"), new ArrayList<>()),
                new HashMap<>(), 11L);
        assertTrue(older.filterRecords(older.getExperimentIds()).isEmpty());
    }

    @Test
    public void reconcileReportsEnrolmentsAndEachUnenrolmentReason() throws Exception {
        ExperimentConfig config = twoExperiments();
        Map<String, VariableSetting> none = new HashMap<>();
        ExperimentSnapshot before = snapshot(config, none, 11L);

        // With no earlier snapshot, every enrolled variant is reported as joined.
        assertEquals(Arrays.asList("+11/1"), reconcile(null, before));
        // a variant kept in its experiment is neither left nor joined again
        assertEquals(Arrays.asList("+21/2"), reconcile(before, snapshot(config, none, 11L, 21L)));
        // A variant left while its experiment is still in the config is reported as OTHER.
        assertEquals(Arrays.asList("-11 OTHER"), reconcile(before, snapshot(config, none)));
        ExperimentConfig stopped = config(Collections.emptyList(), experiment(2, "two", variant(21, 2, "two")));
        // Experiment 1 has gone from the config, so leaving 11 is reported as EXPERIMENT_STOPPED,
        // and 21 is newly joined.
        assertEquals(Arrays.asList("+21/2", "-11 EXPERIMENT_STOPPED"), reconcile(before, snapshot(stopped, none, 21L)));
        ExperimentConfig moved = config(Collections.emptyList(), experiment(3, "three", variant(11, 3, "three")));
        // Variant 11 now sits under experiment 3, so it is left with VARIANT_CHANGED and joined
        // again as 11/3.
        assertEquals(Arrays.asList("+11/3", "-11 VARIANT_CHANGED"), reconcile(before, snapshot(moved, none, 11L)));
        ExperimentConfig decided = config(Arrays.asList(new EventRule("one", Arrays.<VariantSetting>asList(RED))),
                experiment(1, "one", variant(11, 1, "one", RED)));
        // An event rule named after experiment one, with the snapshot's color value equal to its
        // RED setting, reports the leave as EXPERIMENT_WINNER_SELECTED with no new join.
        assertEquals(Arrays.asList("-11 EXPERIMENT_WINNER_SELECTED"),
                reconcile(before, snapshot(decided, Collections.singletonMap("color", RED), 11L)));
    }

    @Test
    public void forcedOverrideVariantWinsOverTheComputedOne() throws Exception {
        Map<Long, ExperimentDefinition> byId = new HashMap<>();
        byId.put(5L, new ExperimentDefinition(variant(5, 1, "one", RED), new HashMap<>()));
        // The override is sent through toJson and fromJson before use, so the round trip keeps its
        // key, source and extra map.
        OverrideRule forced = OverrideRule.fromJson(
                new OverrideRule("color", new StringValueSource(5, "blue"), map("by", "qa")).toJson());

        // The override replaces variant 5's entry: its color setting becomes blue and the extra
        // map with by=qa is attached.
        ValueConverter.putResult(forced, byId);
        ExperimentDefinition winner = byId.get(5L);
        VariableSetting value = (VariableSetting) winner.variant.getSettings().get(0);
        assertEquals("color", value.getKey());
        assertEquals("blue", value.getValue());
        assertEquals("qa", winner.settings.get("by"));
        // an override without a value leaves the variant in place
        ValueConverter.putResult(new OverrideRule("color", new StringValueSource(5, null), map()), byId);
        assertSame(winner, byId.get(5L));

        Map<String, VariableSetting> byName = new HashMap<>();
        byName.put("color", RED);
        Map<String, Long> ids = new HashMap<>();
        // By name, the override replaces the RED setting of color and records variant 5 as its
        // source.
        ValueConverter.putNamedResult(forced, byName, ids);
        assertEquals("blue", byName.get("color").getValue());
        assertEquals(Long.valueOf(5), ids.get("color"));
        // The program reaches putResult from ExperimentState.fromJson, but the state's map, list and version
        // share the blank key, so the version is left where the map is read.
        try {
            ExperimentState.fromJson(new ExperimentState(byId, new ArrayList<>(), 3).toJson(), null);
            fail("the version stands where the experiments are read");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void collectMatchingSkipsEntriesThatGiveNoValue() throws Exception {
        ExperimentConfigV3 config = new ExperimentConfigV3(2, Arrays.asList("key"), Arrays.asList(
                new ExperimentEntry("color", new StringValueSource(5, "blue")),
                new ExperimentEntry("count", new LongValueSource(6, 3L)),
                new ExperimentEntry("unset", new StringValueSource(7, null)),
                new ExperimentEntry("groups", new ListValueSource(8, new ArrayList<>())),
                new ExperimentEntry("none", null),
                new ExperimentEntry("other", new StringValueSource(9, "x"))));
        // Five names are asked for; other is not among them, so it cannot be found.
        Map<String, VariableSetting> found = ValueConverter.collectMatching(state(config),
                set("color", "count", "unset", "groups", "none"));
        // Only the entries with a value remain: unset has a null value, groups an empty list and
        // none no source at all.
        assertEquals(set("color", "count"), found.keySet());
        assertEquals("blue", found.get("color").getValue());
        assertEquals(3L, found.get("count").getValue());
    }

    @Test
    public void prefixedAttributesMergeFilterAndClearByPrefix() throws Exception {
        PrefixedAttributes attributes = new PrefixedAttributes();
        Map<String, Object> user = map("plan", "pro", "age", 30);
        // merge returns true only when the stored attributes change, so merging the same map again
        // gives false.
        assertTrue(attributes.merge(USER_ATTRIBUTES, user));
        assertFalse(attributes.merge(USER_ATTRIBUTES, user));
        assertTrue(attributes.merge(DEVICE_ATTRIBUTES, map("model", "x")));
        assertEquals(user, attributes.getUnqualifiedMap(USER_ATTRIBUTES));

        Map<String, Object> filtered = attributes.filter(PrefixedAttributes.createFilter());
        // Two of the three merged entries pass the created filter, and they are keyed with their
        // namespace prefix.
        assertEquals(2, filtered.size());
        // What a reader took (as the upload takes it) does not change under it while another change is merged.
        Map<String, Object> taken = attributes.getAllSettings();
        Map<String, Object> before = new HashMap<String, Object>(taken);
        assertTrue(attributes.merge(AttributeNamespace.SOURCE_ATTRIBUTES, map("os", "y")));
        assertEquals(before, taken);
        assertEquals("pro", filtered.get(USER_ATTRIBUTES.getPrefix() + "plan"));

        assertTrue(attributes.merge(USER_ATTRIBUTES, map("age", null))); // null removes
        assertEquals(map("plan", "pro"), attributes.getUnqualifiedMap(USER_ATTRIBUTES));
        // Removing by prefix clears only that namespace, leaving the device attributes.
        attributes.removeByPrefix(USER_ATTRIBUTES);
        assertTrue(attributes.getUnqualifiedMap(USER_ATTRIBUTES).isEmpty());
        assertEquals(map("model", "x"), attributes.getUnqualifiedMap(DEVICE_ATTRIBUTES));
        // Writing the attributes to JSON and reading them back gives the same cached view.
        assertEquals(attributes.getCachedView(), PrefixedAttributes.fromJson(attributes.toJson()).getCachedView());
    }
}
