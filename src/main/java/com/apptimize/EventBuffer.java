package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBuffer {

    private ConfigContext context;

    /** Access to events should be locked. */
    private final List<RecordFactory> events = new LinkedList<>();

    /** ProcessLock that gets flushed to */
    private final DatabaseProvider storage;

    /** Cancellable task */
    private ScheduledFuture<?> flushTask;

    /** Runs the flush task, and the uploads requested */
    private ScheduledExecutorService asyncExecutor;

    /** Posts a batch of the stored events */
    private Runnable upload;

    private EventBuffer(final DatabaseProvider storage, final ConfigContext context) {
        this.storage = storage;
        this.context = context;
    }

    /**
     * Create a new EventBuffer which will periodically store its contents to disk.
     * @param storage Where all the stored events will flush to.
     * @param upload Posts a batch of the stored events.
     */
    public static EventBuffer create(final DatabaseProvider storage, final ConfigContext context,
                                     final ScheduledExecutorService asyncExecutor, final Runnable upload) {
        final EventBuffer buffer = new EventBuffer(storage, context);
        buffer.asyncExecutor = asyncExecutor;
        buffer.upload = upload;
        buffer.flushTask = asyncExecutor.scheduleWithFixedDelay(
                new PersisterFlushTask(context, buffer),
                2000L,
                2000L, TimeUnit.MILLISECONDS);
        return buffer;
    }

    /**
     * Cancel flush task
     */
    public synchronized void stopFlushing() {
        flushTask.cancel(false);
    }

    /**
     * Add an event to the buffer.
     */
    public synchronized void addEvent(final RecordFactory event) {
        this.context.eventDispatcher().verifyProcess();
        events.add(event);
    }

    /**
     * @return The count of buffered events that hasn't been stored to disk yet.
     */
    public synchronized int pendingCount() {
        this.context.eventDispatcher().verifyProcess();
        return events.size();
    }

    /**
     * Flush pending events to storage.
     */
    public synchronized void flush() {
        this.context.eventDispatcher().verifyProcess();
        // if there are no pending events, return
        if (events.isEmpty()) {
            return;
        }

        // save elements to database
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final DatabaseEditor databaseEditor = storage.getHelper().openEditor();
            try {
                databaseEditor.write(events);
                databaseEditor.commit();
            } finally {
                databaseEditor.close();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // if saved successfully, clear flushed data
        events.clear();
    }

    /**
     * Flush pending events to storage, then offer the stored events for upload, off the caller's thread.
     */
    public void requestUpload() {
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flush();
                upload.run();
            }
        });
    }

    /**
     * Drain pending events into storage editor. This method doesn't close the editor, so the caller
     * responsibility is to close it after modifications.
     */
    public void drainTo(final DatabaseEditor storage) {
        this.context.eventDispatcher().verifyProcess();
        if (events.isEmpty()) {
            return;
        }

        storage.write(events);
    }

    /**
     * Discards pending events without storing them.
     */
    public void clearEvents() {
        this.context.eventDispatcher().verifyProcess();
        this.events.clear();
    }

}
