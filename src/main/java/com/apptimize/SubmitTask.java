package com.apptimize;

/**
 * What TaskExecutor submits to its executor: runs the task, logging a failure.
 */
final class SubmitTask implements Runnable {
    final TaskExecutor executor;
    final Describable task;

    SubmitTask(TaskExecutor executor, Describable task) {
        this.executor = executor;
        this.task = task;
    }

    @Override
    public void run() {
        // SafeRunner logs a thrown failure under the executor's tag, so the error does not vanish
        // inside the executor.
        SafeRunner.run(TaskExecutor.TAG, task);
    }
}
