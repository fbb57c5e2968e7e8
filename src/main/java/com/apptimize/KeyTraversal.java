package com.apptimize;

/**
 * The walk that hands the config's nodes to a {@link KeyCollector}.
 */
class KeyTraversal extends ConfigTraversal {
    /**
     * Only the collector is passed on; the other two arguments are null.
     */
    KeyTraversal(KeyCollector collector) {
        super(null, null, collector);
    }
}
