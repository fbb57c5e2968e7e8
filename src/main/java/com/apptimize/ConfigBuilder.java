/*
 * Holds the fields of a ConfigOptions value so they can be changed and turned into a new
 * ConfigOptions. A builder starts from an existing options object, or from ConfigOptions.DEFAULT
 * through createDefault. mergeFrom overlays the non-null fields of another options object,
 * withAttribute adds one entry under a fixed key, and build passes the current fields to a fresh
 * ConfigOptions. Lists and the attribute map are stored as the references given, except that
 * withAttribute swaps in a new map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder {
    /**
     * Key under which withAttribute stores its value, built in the static initializer.
     */
    private static final String attributesKey;
    private Map<String, String> attributes;
    private Long endTime;
    private List<String> excludedNames;
    private List<String> excludedTags;
    private List<String> includedNames;
    private List<String> includedTags;
    private Long maxCount;
    private Long minCount;
    private Long startTime;

    /**
     * Takes each field reference from o as is; o must not be null.
     */
    public ConfigBuilder(ConfigOptions o) {
        this.startTime = o.startTime;
        this.endTime = o.endTime;
        this.maxCount = o.maxCount;
        this.minCount = o.minCount;
        this.includedTags = o.includedTags;
        this.excludedTags = o.excludedTags;
        this.includedNames = o.includedNames;
        this.excludedNames = o.excludedNames;
        this.attributes = o.attributes;
    }

    public static ConfigBuilder createDefault() {
        return new ConfigBuilder(ConfigOptions.DEFAULT);
    }

    /**
     * A null field in options means keep the current value, so merging can never clear a field.
     * For example, with maxCount 10 and options carrying maxCount null and minCount 2, maxCount
     * stays 10 and minCount becomes 2. A null options leaves everything unchanged, and the builder
     * is returned for chaining.
     */
    public ConfigBuilder mergeFrom(ConfigOptions options) {
        if (options == null) {
            return this;
        }
        if (options.startTime != null) {
            this.startTime = options.startTime;
        }
        if (options.endTime != null) {
            this.endTime = options.endTime;
        }
        if (options.maxCount != null) {
            this.maxCount = options.maxCount;
        }
        if (options.minCount != null) {
            this.minCount = options.minCount;
        }
        if (options.includedTags != null) {
            this.includedTags = options.includedTags;
        }
        if (options.excludedTags != null) {
            this.excludedTags = options.excludedTags;
        }
        if (options.includedNames != null) {
            this.includedNames = options.includedNames;
        }
        if (options.excludedNames != null) {
            this.excludedNames = options.excludedNames;
        }
        // The whole map is replaced rather than merged key by key.
        if (options.attributes != null) {
            this.attributes = options.attributes;
        }
        return this;
    }

    /**
     * A null value is ignored. The map is copied before the put so a map shared with the source
     * options is not modified; this.attributes must be non-null, or the HashMap copy constructor
     * throws NullPointerException.
     */
    public ConfigBuilder withAttribute(String value) {
        if (value != null) {
            Map<String, String> attributes = new HashMap<>(this.attributes);
            attributes.put(attributesKey, value);
            this.attributes = attributes;
        }
        return this;
    }

    public ConfigOptions build() {
        return new ConfigOptions(this.startTime, this.endTime, this.maxCount, this.minCount, this.includedTags, this.excludedTags, this.includedNames, this.excludedNames, this.attributes);
    }

    static {
        // Decodes the obfuscated attribute key.
        char[] data = "".toCharArray();
        // Each character is XORed with one of five constants chosen by its index modulo 5.
        int i = 0;
        while (i < data.length) {
            switch (i % 5) {
                case 0:
                    data[i] = (char) (data[i] ^ '\t');
                    break;
                case 1:
                    data[i] = (char) (data[i] ^ 'y');
                    break;
                case 2:
                    data[i] = (char) (data[i] ^ 'r');
                    break;
                case 3:
                    data[i] = (char) (data[i] ^ 28);
                    break;
                default:
                    data[i] = (char) (data[i] ^ 11);
                    break;
            }
            i++;
        }
        attributesKey = new String(data).intern();
    }
}
