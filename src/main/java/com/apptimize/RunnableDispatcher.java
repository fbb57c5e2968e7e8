package com.apptimize;

public class RunnableDispatcher implements DispatchListener {
    @Override
    public void syncLater(final ApiActionFactory config, final Describable task) {
        task.run();
    }

    @Override
    public void syncNow(final ApiActionFactory config, final Describable task) {
        task.run();
    }
}
