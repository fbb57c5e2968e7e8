/*
 * Builder for IdFilterRecordFactory that adds an int limit, which is 0 until set, an id set and a
 * TimeSpan rule list, both stored by reference. build() passes the builder itself to the factory's
 * constructor, and the package-private getters expose these values within the package.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class IdFilterBuilder<T extends IdFilterBuilder<T>> extends BaseBuilder<T, IdFilterRecordFactory> {
    private int limit;
    private Set<Long> idSet;
    private List<TimeSpan> ruleList;

    public IdFilterBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    public T setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
        return self();
    }

    public T setRuleList(List<TimeSpan> ruleList) {
        this.ruleList = ruleList;
        return self();
    }

    @Override
    public IdFilterRecordFactory build() {
        return new IdFilterRecordFactory(this);
    }

    int getLimit() {
        return limit;
    }

    Set<Long> getIdSet() {
        return idSet;
    }

    List<TimeSpan> getRuleList() {
        return ruleList;
    }
}
