package com.apptimize;

/**
 * A step that a config passes through before it is applied; each step runs the callback when it is done.
 * syncLater is called for a newly received config, syncNow when the stored config is applied again.
 */
interface DispatchListener {
    /**
     * A step can see the same config twice: through syncLater when it arrives and through syncNow
     * when it is applied again.
     */
    void syncLater(VersionedConfig config, Describable callback);

    void syncNow(VersionedConfig config, Describable callback);
}
