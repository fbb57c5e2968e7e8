package com.apptimize;

/**
 * The walk that hands the config's nodes to an {@link OptionCollector}.
 */
class OptionTraversal extends ConfigTraversal {
    OptionTraversal(OptionCollector collector) {
        // The collector goes in as the third argument; the first two stay null.
        super(null, null, collector);
    }
}
