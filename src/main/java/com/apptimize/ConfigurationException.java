package com.apptimize;

/**
 * Thrown when the SDK's properties hold a key or value it does not accept.
 */
public class ConfigurationException extends RuntimeException {
    /**
     * Unchecked, so code reading properties need not declare it.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
