package com.apptimize;

public class Finder extends PairMatcher {
    public Finder(NodeVisitor pattern) {
        super(pattern, null);
        // The right side matches when any child of the context matches this finder.
        this.right = new NestedMatcher(this);
    }
}
