package com.apptimize;

import java.util.Map;

/**
 * Source of the attributes the app supplies for targeting.
 */
interface AttributeSource {
    /**
     * May return a new map each time; AttributeProvider never caches it.
     */
    Map<String, Object> getAttributes();
}
