package com.apptimize;

import java.util.Map;

/**
 * Watches the experiment manager: tests the app touches and events it tracks.
 */
interface EventObserver {
    void onTestAccessed(long testId);

    void onEvent(String eventName, EventType type, Map<String, Object> args);
}
