/*
 * Runs, in list order on the calling thread, the tasks queued under one batch number in the image
 * loader. The batch is removed first, so a second run for the same number finds nothing and does
 * nothing.
 */
package com.apptimize;

import java.util.List;

class RunBatchTask extends Describable
{
    RunBatchTask(ImageLoader owner, int batchNumber) {
        this.owner = owner;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        List<Describable> tasks = owner.pendingBatches.remove(Integer.valueOf(batchNumber));
        if (tasks != null) {
            for (Describable task : tasks) {
                task.run();
            }
        }
    }

    final ImageLoader owner;
    final int batchNumber;
}
