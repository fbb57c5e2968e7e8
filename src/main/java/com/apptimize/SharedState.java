package com.apptimize;

/**
 * State kept in step across processes: a checksum of its contents, a save, a post-save notice and a reload.
 * <ul>
 * <li>{@link #getChecksum()}: checksum of the current contents, compared between processes.</li>
 * <li>{@link #flush()}: persist the state soon; called when a change was logged to this process.</li>
 * <li>{@link #submit()}: the state was saved; announce its checksum to the other processes.</li>
 * <li>{@link #load()}: reload the state from storage.</li>
 * </ul>
 */
public interface SharedState {
    /**
     * Equal checksums are taken to mean equal contents across processes.
     */
    long getChecksum();

    void flush();

    /**
     * Call after the save has finished, so the announced checksum matches what is stored.
     */
    void submit();

    void load();
}
