package com.apptimize;

/**
 * The kind of a tracked event; each kind but the lifecycle and internal ones adds its prefix to the metric name.
 */
public enum EventType {
    /**
     * Declaration order matters: EventRecord writes the ordinal.
     */
    CUSTOM(""),
    LIFECYCLE(""),
    INTERNAL(""),
    NETWORK_REQUEST(""),
    NETWORK_RESPONSE("");

    private final String v3Prefix;

    EventType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    String getV3Prefix() {
        return v3Prefix;
    }
}
