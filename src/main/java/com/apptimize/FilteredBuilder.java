/*
 * Builder for FilteredRecordFactory that adds a set of ids and a list of TimeSpan rules to the
 * shared settings. Both stay null until set and are stored by reference. build() passes the
 * builder itself to the factory, and the package-private getters expose both values within the
 * package.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FilteredBuilder<T extends FilteredBuilder<T>> extends BaseBuilder<T, FilteredRecordFactory> {

    private Set<Long> ids;
    private List<TimeSpan> rules;

    public FilteredBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setRules(List<TimeSpan> rules) {
        this.rules = rules;
        return self();
    }

    // The map is ignored; only the builder is returned.
    public T setParams2(Map<String, Object> params) {
        return self();
    }

    @Override
    public FilteredRecordFactory build() {
        return new FilteredRecordFactory(this);
    }

    Set<Long> getIds() {
        return ids;
    }

    List<TimeSpan> getRules() {
        return rules;
    }
}
