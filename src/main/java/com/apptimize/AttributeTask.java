package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * The details of a reported attribute, worked out when the report is made: the attribute's identifier and value.
 */
class AttributeTask implements Provider<Map<String, String>> {
    final AttributeSetter owner;
    final String attributeIdentifier;
    final String attributeValue;

    AttributeTask(AttributeSetter owner, String attributeIdentifier, String attributeValue) {
        this.owner = owner;
        this.attributeIdentifier = attributeIdentifier;
        this.attributeValue = attributeValue;
    }

    @Override
    public Map<String, String> get() {
        // The singleton map is immutable and holds exactly one entry; owner is not consulted.
        return Collections.singletonMap(attributeIdentifier, attributeValue);
    }
}
