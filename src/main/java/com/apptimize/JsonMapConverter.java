package com.apptimize;

/**
 * Helpers for the SDK's JSON-derived maps and values.
 */
final class JsonMapConverter {
    /**
     * Volatile so a value set on one thread is seen on others; null until set.
     */
    private static volatile String deviceId;

    private JsonMapConverter() {
    }

    /** This device's stored id, once setup has read it. */
    static String getDeviceId() {
        return deviceId;
    }

    static void setDeviceId(String id) {
        deviceId = id;
    }

    /** Whether two values are equal, nulls included; maps and lists compare by their contents. */
    static boolean areEqual(Object a, Object b) {
        // Null equals only null.
        return a == null ? b == null : a.equals(b);
    }
}
