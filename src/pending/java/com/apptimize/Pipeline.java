package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Pipeline extends StatePair {
    public Pipeline(RuleTarget provisionalDataUpdate) {
        super(null, null);
        boolean originalTracingDisabled = Flags.tracingDisabled;
        primary = new StatePair(new PrimarySource(this, null), provisionalDataUpdate);
        secondary = new StatePair(new SecondarySource(this), new SecondaryTarget(this, null));
        if (DebugFlags.active) {
            Flags.tracingDisabled = !originalTracingDisabled;
        }
    }

    public Pipeline addStage(Flags<?, ?> stage) {
        stages.add(stage);
        return this;
    }

    List<Flags<?,?>> stages = new ArrayList();

}
