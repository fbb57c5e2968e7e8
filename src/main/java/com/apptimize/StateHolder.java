package com.apptimize;

/**
 * Holds one of the SDK's stored states so that bootstrap can load it from disk before the SDK starts.
 */
final class StateHolder {
    private final ExperimentState storage;

    StateHolder(ExperimentState storage) {
        this.storage = storage;
    }

    ExperimentState getStorage() {
        return storage;
    }
}
