/*
 * Hands tasks to an ExecutorService, each wrapped in a SubmitTask that holds this executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();
    private final ExecutorService executor;

    public TaskExecutor(final ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(final Describable task) {
        // Returns at once; the Future from submit is discarded.
        executor.submit(new SubmitTask(this, task));
    }
}
