package com.apptimize;

/**
 * State kept in step across processes: a checksum of its contents, a save, a post-save notice and a reload.
 * <p>
 * The chosen names (one set for all implementers and callers):
 * <ul>
 * <li>{@link #getChecksum()}: checksum of the current contents, compared between processes
 * (was getTimestamp in ConfigState, checksum in ConfigSyncManager).</li>
 * <li>{@link #flush()}: persist the state soon; called when a change was logged to this process
 * (was onEventLogged in callers, onStart in ConfigState, onPause in ConfigSyncManager).</li>
 * <li>{@link #submit()}: the state was saved; announce its checksum to the other processes
 * (was notifySaved in PersistentSettings, onStop in ConfigState, onResume in ConfigSyncManager).</li>
 * <li>{@link #load()}: reload the state from storage
 * (was refresh in SessionClient, onReset in ConfigState, onDestroy in ConfigSyncManager).</li>
 * </ul>
 * ConfigSnapshot is this same type. Note: ConfigSyncManager.flush() is this no-op hook; ExperimentManager2's
 * {@code syncManager.flush()} (SyncManager = ConfigSyncManager) means switchToLive and must be pointed there.
 */
public interface ExperimentState {
    long getChecksum();

    void flush();

    void submit();

    void load();
}
