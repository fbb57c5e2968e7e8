package com.apptimize;

public class StatePair extends ActionBase {

    protected RuleTarget primary;
    protected RuleTarget secondary;

    public StatePair(RuleTarget primary, RuleTarget secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void accept(ActionVisitor visitor) {
        visitor.accept(primary);
        visitor.accept(secondary);
    }
}
