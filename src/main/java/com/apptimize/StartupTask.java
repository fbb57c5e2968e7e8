package com.apptimize;

/**
 * The work of a StartupThread: finds out from the app's context alone (before the SDK context exists) whether the app
 * is debuggable, and hands the answer back through the thread's reference.
 */
final class StartupTask extends Describable {
    final StartupThread owner;

    StartupTask(StartupThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Null stands for the SDK context, which does not exist yet at startup.
        owner.debuggableRef.set(AppEnvironment.isDebuggable(owner.context, null));
    }
}
