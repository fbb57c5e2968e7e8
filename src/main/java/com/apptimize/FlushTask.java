/*
 * Flushes the tracer's writer while holding the writer's own lock. A null writer makes this a
 * no-op, and a failed flush is logged.
 */
package com.apptimize;

class FlushTask extends Describable {
    final MethodTracer tracer;

    private final static String flushErrorMessage = "".intern();

    FlushTask(final MethodTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        if (this.tracer.writer == null) {
            return;
        }

        synchronized (this.tracer.writer) {
            try {
                this.tracer.writer.flush();

                // Cleared only after a successful flush; if flush throws, the flag keeps its old
                // value.
                this.tracer.flushScheduled = false;
            } catch (final Exception ex) {
                ApptimizeLog.errorForced(MethodTracer.tag, FlushTask.flushErrorMessage, ex);
            }
        }
    }
}
