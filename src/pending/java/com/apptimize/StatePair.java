package com.apptimize;

public class StatePair extends ActionBase {

    protected ActionHandler primary;
    protected ActionHandler secondary;

    public StatePair(ActionHandler primary, ActionHandler secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void accept(ActionVisitor visitor) {
        visitor.visit(primary);
        visitor.visit(secondary);
    }
}
