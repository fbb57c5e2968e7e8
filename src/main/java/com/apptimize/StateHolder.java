package com.apptimize;

/**
 * Holds one of the SDK's stored states so that bootstrap can load it from disk before the SDK starts.
 */
final class StateHolder {
    private final SharedState storage;

    StateHolder(SharedState storage) {
        this.storage = storage;
    }

    /**
     * Returned as is, not copied.
     */
    SharedState getStorage() {
        return storage;
    }
}
