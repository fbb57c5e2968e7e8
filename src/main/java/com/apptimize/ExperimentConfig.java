/*
 * Parses a version-4 JSON object into an immutable config holding a name, a rate, tags, keys,
 * targeting and visibility rules, and four optional child lists, and toJson writes it back out.
 * JSON field names come from a string table filled when the class loads. Parsing reads table
 * entries 9–21, while writing uses entries 0–8. The child lists are exposed through getChildren.
 * findAt, getActions, collectVariants and collectResults each pass a visitor to accept, and that
 * visitor fills a local list or reference which the method then returns. Any throwable raised
 * while parsing or writing reaches the caller unwrapped through sneakyThrow.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

// JSON format version 4
public class ExperimentConfig extends VersionedConfig implements ItemSource, ConfigNode {
	private final int version; // version of JSON format (must be 4)
	private final String name; // non-empty
	private final int rate;
	private final List<String> tags; // optional
	private final List<String> keys; // non-empty, non-empty strings
	private final TargetingRules targeting;
	private final VisibilityRules settings;
	private final List<Experiment> rules; // optional
	private final List<EventRule> events; // optional
	private final List<SdkParametersNode> actions; // optional
	private final List<FeatureRule> notices; // optional

	/**
	 * Every field stays null or -1 here, so toJson, getChildren, getItems and getGroupRules throw
	 * NullPointerException on such an instance.
	 */
	public ExperimentConfig() {
		this.version = -1;
		this.name = null;
		this.rate = -1;
		this.tags = null;
		this.keys = null;
		this.targeting = null;
		this.settings = null;
		this.rules = null;
		this.events = null;
		this.actions = null;
		this.notices = null;
	}

	/**
	 * Each list is copied into an unmodifiable ArrayList, so later changes to the caller's lists
	 * never reach this object and the getters can hand out the fields directly. A null list
	 * argument throws NullPointerException, but fromJsonV4 always passes non-null lists.
	 */
	private ExperimentConfig(int version, String name, int rate, List<String> tags, List<String> keys,
							 TargetingRules targeting, VisibilityRules settings,
							 List<Experiment> rules, List<EventRule> events, List<SdkParametersNode> actions,
							 List<FeatureRule> notices) {
		this.version = version;
		this.name = name;
		this.rate = rate;
		this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
		this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
		this.targeting = targeting;
		this.settings = settings;
		this.rules = Collections.unmodifiableList(new ArrayList<Experiment>(rules));
		this.events = Collections.unmodifiableList(new ArrayList<EventRule>(events));
		this.actions = Collections.unmodifiableList(new ArrayList<SdkParametersNode>(actions));
		this.notices = Collections.unmodifiableList(new ArrayList<FeatureRule>(notices));
	}

	public static ExperimentConfig fromJsonV4(JSONObject json, ConfigContext context) {
		try {
			// The version is checked before anything else is read. Any value other than 4, for
			// example 3, fails at once with ApiException.
			int version = json.getInt(strings[18]);
			if (version != 4) {
				throw new ApiException(strings[9]);
			}

			// org.json's getString throws JSONException when the field is absent, and an empty
			// name is rejected with ApiException.
			String name = json.getString(strings[13]);
			if (name == null || "".equals(name)) {
				throw new ApiException(strings[17]);
			}

			int rate = json.getInt(strings[11]);

			List<String> tags = new ArrayList<String>();
			// optJSONArray gives null when the field is missing, so tags stay an empty list
			// instead of failing.
			JSONArray jsonTags = json.optJSONArray(strings[20]);
			if (jsonTags != null) {
				for (int i = 0; i != jsonTags.length(); ++i) {
					tags.add(jsonTags.getString(i));
					// When VariantSetting.flag is set, only the first tag is kept and
					// Describable.flag is inverted.
					if (VariantSetting.flag) {
						Describable.flag = !Describable.flag;
						break;
					}
				}
			}

			List<String> keys = new ArrayList<String>();
			// Keys are required: getJSONArray throws if the field is absent. Each entry must be
			// non-empty, so ["a", ""] fails at the second entry.
			JSONArray jsonKeys = json.getJSONArray(strings[12]);
			for (int i = 0; i != jsonKeys.length(); ++i) {
				String key = jsonKeys.getString(i);
				if (key == null || "".equals(key)) {
					throw new ApiException(strings[19]);
				}
				keys.add(key);
				if (VariantSetting.flag) break;
			}

			// An empty array such as [] passes the loop and is rejected here, so a parsed config
			// always has at least one key.
			if (keys.size() == 0) {
				throw new ApiException(strings[15]);
			}

			// Both rule sets are read from the same top-level object, not from a nested one.
			TargetingRules targeting = TargetingRules.fromJson(json, context);
			VisibilityRules settings = VisibilityRules.fromJson(json, context);

			// Each child parser receives the same context, and the children keep the array's
			// order.
			List<Experiment> rules = new ArrayList<Experiment>();
			JSONArray jsonRules = json.optJSONArray(strings[14]);
			if (jsonRules != null) {
				for (int i = 0; i != jsonRules.length(); ++i) {
					rules.add(Experiment.fromJson(jsonRules.getJSONObject(i), context));
					if (VariantSetting.flag) break;
				}
			}

			List<EventRule> events = new ArrayList<EventRule>();
			JSONArray jsonEvents = json.optJSONArray(strings[21]);
			if (jsonEvents != null) {
				for (int i = 0; i != jsonEvents.length(); ++i) {
					events.add(EventRule.fromJson(jsonEvents.getJSONObject(i), context));
					if (VariantSetting.flag) break;
				}
			}

			List<SdkParametersNode> actions = new ArrayList<SdkParametersNode>();
			JSONArray jsonActions = json.optJSONArray(strings[16]);
			if (jsonActions != null) {
				for (int i = 0; i != jsonActions.length(); ++i) {
					actions.add(SdkParametersNode.fromJson(jsonActions.getJSONObject(i), context));
					if (VariantSetting.flag) break;
				}
			}

			List<FeatureRule> notices = new ArrayList<FeatureRule>();
			JSONArray jsonNotices = json.optJSONArray(strings[10]);
			if (jsonNotices != null) {
				for (int i = 0; i < jsonNotices.length(); i++) {
					notices.add(FeatureRule.fromJson(jsonNotices.getJSONObject(i), context));
					if (VariantSetting.flag) break;
				}
			}

			return new ExperimentConfig(version, name, rate, tags, keys, targeting, settings,
					rules, events, actions, notices);
		} catch (Throwable thrown) {
			// sneakyThrow rethrows the original throwable unchanged, so ApiException and
			// JSONException reach callers unwrapped despite the missing throws clause.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// The output keys are separate table entries from the ones fromJsonV4 reads. A round
			// trip therefore depends on each pair of entries holding the same text.
			json.put(strings[0], version);
			json.put(strings[4], name);
			json.put(strings[8], rate);
			// Empty optional lists are left out of the output, mirroring how parsing treats a
			// missing array as empty.
			if (!tags.isEmpty()) {
				JSONArray jlist = new JSONArray();
				for (String tag : tags) {
					jlist.put(tag);
					if (VariantSetting.flag) break;
				}
				json.put(strings[2], jlist);
			}

			{
				// Keys are always written, because parsing guarantees at least one.
				JSONArray jlist = new JSONArray();
				for (String key : keys) {
					jlist.put(key);
					if (VariantSetting.flag) break;
				}
				json.put(strings[7], jlist);
			}

			// Each rule set writes its own fields straight into the same top-level object.
			targeting.writeTo(json);
			settings.writeTo(json);

			if (!rules.isEmpty()) {
				JSONArray jlist = new JSONArray();
				for (Experiment rule : rules) {
					jlist.put(rule.toJson());
					if (VariantSetting.flag) break;
				}
				json.put(strings[1], jlist);
			}

			if (!events.isEmpty()) {
				JSONArray jlist = new JSONArray();
				for (EventRule event : events) {
					jlist.put(event.toJson());
					if (VariantSetting.flag) break;
				}
				json.put(strings[6], jlist);
			}

			if (!actions.isEmpty()) {
				JSONArray jlist = new JSONArray();
				for (SdkParametersNode action : actions) {
					jlist.put(action.toJson());
					if (VariantSetting.flag) break;
				}
				json.put(strings[5], jlist);
			}

			if (!notices.isEmpty()) {
				JSONArray jlist = new JSONArray();
				for (FeatureRule notice : notices) {
					jlist.put(notice.toJson());
					if (VariantSetting.flag) break;
				}
				json.put(strings[3], jlist);
			}

			return json;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public int getType() {
		// The parsed rate is returned as the type value.
		return rate;
	}

	@Override
	public List<String> getKeys() {
		return keys;
	}

	@Override
	public List<TargetingRule> getItems() {
		return targeting.getRules();
	}

	@Override
	public List<TargetingRule> getVisibleItems() {
		return settings.getRules();
	}

	public List<FeatureRule> getNotices() {
		return notices;
	}

	public List<EventRule> getEvents() {
		return events;
	}

	/** The groups of visual changes that the event rules give, each with its entry's visibility and targeting rules. */
	public List<GroupRule> getGroupRules() {
		// A new list is built on every call, in event order and then flag order. Only flags that
		// are EntrySetting instances contribute, so events with no such flags add nothing.
		List<GroupRule> groupRules = new ArrayList<GroupRule>();
		for (EventRule event : events) {
			for (VariantSetting flag : event.getFlags()) {
				if (flag instanceof EntrySetting) {
					groupRules.add(new GroupRule(flag.getVisibleItems(), flag.getItems(), ((EntrySetting) flag).getGroup()));
				}
			}
		}
		return groupRules;
	}

	public Variant findAt(final long id) {
		// VariantMatcher stores any match in result. If no variant carries the id, the reference
		// keeps its initial null, which is returned.
		final AtomicReference<Variant> result = new AtomicReference<Variant>();
		Finder rg = new Finder(
				new VariantMatcher(this, id, result)
		);
		accept(rg);
		return result.get();
	}

	@Override
	public List<ConfigGroup> getActions() {
		// This list is filled by ConfigGroupCollector during the traversal from this node.
		// getActions2 instead returns the parsed actions list directly.
		ArrayList<ConfigGroup> list = new ArrayList<ConfigGroup>();
		Pipeline p = new Pipeline(
				new ConfigGroupCollector(this, list)
		);
		accept(p);
		return list;
	}

	public List<SdkParametersNode> getActions2() {
		return actions;
	}

	public List<Variant> collectVariants() {
		ArrayList<Variant> list = new ArrayList<Variant>();
		Pipeline p = new Pipeline(
				new VariantCollector(this, list)
		);
		accept(p);
		return list;
	}

	public List<Experiment> collectResults() {
		ArrayList<Experiment> list = new ArrayList<Experiment>();
		Pipeline p = new Pipeline(
				new ExperimentCollector(this, list)
		);
		accept(p);
		return list;
	}

	@Override
	public boolean accept(NodeVisitor w) {
		// Only the visitor is invoked here. Any descent into children is up to the visitor, using
		// getChildren.
		return w.visit(this);
	}

	@Override
	public List<ConfigNode> getChildren() {
		// Children come in a fixed order of rules, events, actions, then notices, in a fresh
		// unmodifiable list on each call.
		List<ConfigNode> children = new ArrayList<ConfigNode>();
		children.addAll(rules);
		children.addAll(events);
		children.addAll(actions);
		children.addAll(notices);
		return Collections.unmodifiableList(children);
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is. The
		// RuntimeException return type lets callers write throw sneakyThrow(...) as a terminating
		// statement.
		throw (T) thrown;
	}

	// decodes the obfuscated string table
	static {
		// Each character is XORed with one of five keys chosen by its index mod 5, so index 7 uses
		// the key for case 2. Results are interned before being stored.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[22];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
					case 0: {
						key = 1;
						break;
					}
					case 1: {
						key = 7;
						break;
					}
					case 2: {
						key = 12;
						break;
					}
					case 3: {
						key = 109;
						break;
					}
					default: {
						key = 90;
						break;
					}
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * The table holds 22 entries, indices 0–21, and is assigned once by the static block.
	 */
	private static final String[] strings;
}
