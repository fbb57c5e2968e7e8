/*
 * Holds the options that carry the metadata-update timeout and the StopReason to report on
 * failure. On run, it hands itself to a new AwaitUpdateTask through TaskDispatcher.execute.
 */
package com.apptimize;

final class UpdateMetaDataTask extends Describable
{
    final ApptimizeOptions options;
    final StopReason reason;
    
    UpdateMetaDataTask(final ApptimizeOptions options, final StopReason reason) {
        super();
        this.options = options;
        this.reason = reason;
    }
    
    @Override
    public void run() {
        TaskDispatcher.execute(new AwaitUpdateTask(this));
    }
}
