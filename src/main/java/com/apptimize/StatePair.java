/*
 * Holds two NodeVisitor values and, when accepted by a ConfigNode, hands that node the primary
 * visitor first and then the secondary.
 */
package com.apptimize;

public class StatePair extends ActionBase {

    protected NodeVisitor primary;
    protected NodeVisitor secondary;

    public StatePair(NodeVisitor primary, NodeVisitor secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void accept(ConfigNode visitor) {
        visitor.accept(primary);
        visitor.accept(secondary);
    }
}
