/*
 * Holds the settings every record builder shares: a record type fixed at construction, plus timing
 * values, a tag and a parameter map. Each setter stores its value and returns self(), so a chain
 * of calls keeps the concrete subclass type T. The subclass's build() then turns the collected
 * values into its factory type E. Numeric fields stay 0 and references stay null until set.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends RecordFactory> implements Serializable {
    private static final long serialVersionUID = 0;

    private final RecordType store;
    private long startTime;
    private long endTime;
    private long duration;
    private long delay;
    private long interval;
    private String tag;
    private Map<String, Object> params;

    /**
     * Subclasses return this, which lets the setters here return the subclass type without casts.
     */
    protected abstract T self();

    public BaseBuilder(RecordType store) {
        this.store = store;
    }

    public RecordType getType() {
        return store;
    }

    public T setTag(String name) {
        this.tag = name;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    public T setDelay(long delay) {
        this.delay = delay;
        return self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return self();
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it are visible through
     * getParams.
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public abstract E build();

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    String getTag() {
        return tag;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    long getInterval() {
        return interval;
    }
}
