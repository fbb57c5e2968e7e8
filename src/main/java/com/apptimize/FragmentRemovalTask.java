package com.apptimize;

/**
 * Forgets the view helper and tag path of a fragment whose view is gone.
 */
class FragmentRemovalTask extends Describable {
    final ScreenTracker tracker;
    final ValueHolder fragment;

    FragmentRemovalTask(ScreenTracker tracker, ValueHolder fragment) {
        this.tracker = tracker;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Only this fragment holder's entry is removed. Other fragments keep theirs.
        tracker.fragmentViews.remove(fragment);
    }
}
