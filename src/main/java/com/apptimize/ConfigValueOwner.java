package com.apptimize;

/**
 * Owns the config value that ConfigJsonObject reports under its one key.
 */
final class ConfigValueOwner {
    /**
     * Any type; nothing here checks it or rejects null.
     */
    final Object configValue;

    ConfigValueOwner(Object configValue) {
        this.configValue = configValue;
    }
}
