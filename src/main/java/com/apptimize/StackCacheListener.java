package com.apptimize;

/**
 * Drops the stack that a StackCallChecker cached for this thread whenever the event transport starts or stops.
 */
final class StackCacheListener implements StateListener {
    final StackCallChecker checker;

    StackCacheListener(StackCallChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onStart() {
        // Cleared on both transitions, so a stack cached before the change is not reused.
        checker.stackCache.set(null);
    }

    @Override
    public void onStop() {
        checker.stackCache.set(null);
    }
}
