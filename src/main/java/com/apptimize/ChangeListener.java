/*
 * Callback contract for experiment changes: a reset, a transition between two snapshots with its
 * reason, and an update.
 */
package com.apptimize;

public interface ChangeListener {
    public void onReset();

    public void onTransition(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeType reason);

    public void onUpdate(boolean changed, ExperimentState state);
}
