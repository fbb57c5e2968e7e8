package com.apptimize;

public class RunnableDispatcher implements DispatchListener {
    @Override
    public void executeInline(final ApiActionFactory dcpFactory, final DebugFlags task) {
        task.run();
    }

    @Override
    public void execute(final ApiActionFactory dcpFactory, final DebugFlags task) {
        task.run();
    }
}
