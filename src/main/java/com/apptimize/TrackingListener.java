/*
 * Listener for named events, with variant and parameters, and for time since launch.
 */
package com.apptimize;

import java.util.Map;

public interface TrackingListener {

    void onEvent(String eventName, Variant variantInfo, Map<String, Object> parameters);
    void onTime(long timeSinceLaunch);
}
