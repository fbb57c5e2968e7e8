/*
 * Mutable int holder that starts at zero; setCount returns the value it just stored.
 */
package com.apptimize;

class CounterHolder {
    int count;

    CounterHolder() {
        this.count = 0;
    }

    public int getCount() {
        return count;
    }

    public int setCount(final int count) {
        this.count = count;
        return count;
    }
}
