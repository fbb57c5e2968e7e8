package com.apptimize;

/**
 * Hands ConfigJsonObject the owner of the config value it reports.
 */
final class ConfigValueHolder {
    /**
     * Set once; the holder never swaps its owner.
     */
    final ConfigValueOwner owner;

    ConfigValueHolder(ConfigValueOwner owner) {
        this.owner = owner;
    }
}
