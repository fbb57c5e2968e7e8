package com.apptimize;

import java.util.Map;

/**
 * Where the config engine gets the environment values that targeting may use (URL template placeholders).
 */
interface EnvironmentSource {
    /**
     * Values by name, for the URL template placeholders that targeting uses.
     */
    Map<String, Object> getAttributes();
}
