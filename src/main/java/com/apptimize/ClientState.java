package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting is evaluated against for one request: the app's attribute source, the user and device
 * attributes, the feature flags, the attribute sets, the named string sets (groups), the SDK parameters, the
 * config revision, and the environment values.
 */
class ClientState {
    private final AttributeSource attributeSource;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> attributeSets;
    private final Map<String, Set<String>> groups;
    private final ConfigOptions configuration;
    private final int revision;
    private final Map<String, Object> environment;

    ClientState(AttributeSource attributeSource, Map<String, Object> userAttributes,
                Map<String, Object> deviceAttributes, Map<String, Boolean> featureFlags,
                List<Map<String, Object>> attributeSets, Map<String, Set<String>> groups,
                ConfigOptions configuration, int revision) {
        // Starts with no environment values; withEnvironment supplies them.
        this(attributeSource, userAttributes, deviceAttributes, featureFlags, attributeSets, groups, configuration,
                revision, Collections.<String, Object>emptyMap());
    }

    private ClientState(AttributeSource attributeSource, Map<String, Object> userAttributes,
                        Map<String, Object> deviceAttributes, Map<String, Boolean> featureFlags,
                        List<Map<String, Object>> attributeSets, Map<String, Set<String>> groups,
                        ConfigOptions configuration, int revision, Map<String, Object> environment) {
        this.attributeSource = attributeSource;
        this.userAttributes = userAttributes;
        this.deviceAttributes = deviceAttributes;
        this.featureFlags = featureFlags;
        this.attributeSets = attributeSets;
        this.groups = groups;
        this.configuration = configuration;
        this.revision = revision;
        this.environment = environment;
    }

    /** A copy with the feature-flag values the config's flag rules resolved to. */
    ClientState withResolved(Map<String, Boolean> resolvedFlags) {
        // Each with-copy shares every other map with this state by reference, so a change made to
        // a map through one state shows in both.
        return new ClientState(attributeSource, userAttributes, deviceAttributes, resolvedFlags, attributeSets,
                groups, configuration, revision, environment);
    }

    /** A copy with the environment values that URL templates may name. */
    ClientState withEnvironment(Map<String, Object> values) {
        return new ClientState(attributeSource, userAttributes, deviceAttributes, featureFlags, attributeSets,
                groups, configuration, revision, values);
    }

    /** A copy for the given config revision. */
    ClientState withRevision(int configRevision) {
        return new ClientState(attributeSource, userAttributes, deviceAttributes, featureFlags, attributeSets,
                groups, configuration, configRevision, environment);
    }

    /** The attributes of the app's attribute source. */
    AttributeProvider getAttributes() {
        // A new provider is built on each call.
        return new AttributeProvider(attributeSource);
    }

    Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    List<Map<String, Object>> getAttributeSets() {
        return attributeSets;
    }

    /** The named string sets, keyed by name or by the URL they were fetched from. */
    Map<String, Set<String>> getGroups() {
        return groups;
    }

    ConfigOptions getConfiguration() {
        return configuration;
    }

    /** Values for the placeholders of URL templates: device, then user attributes, then environment values. */
    Map<String, Object> getUrlParameters() {
        // Later puts win on shared keys: environment over user, user over device. For example,
        // device {lang=en} with user {lang=fr} gives lang=fr. All three maps must be non-null.
        Map<String, Object> parameters = new HashMap<String, Object>(deviceAttributes);
        parameters.putAll(userAttributes);
        parameters.putAll(environment);
        // A fresh map is returned, so callers may change it without touching this state.
        return parameters;
    }

    /** The config revision, which fetch URLs carry. */
    int getRevision() {
        return revision;
    }
}
