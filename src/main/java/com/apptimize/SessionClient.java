/*
 * Carries events, messages and lifecycle signals from this process to ApptimizeService through
 * Android Messengers. bindService starts one bind at a time under the binding flag, and
 * awaitConnection blocks callers on the connected latch until remote is set; registerClient and
 * reset are what open that latch. Outgoing messages are queued as tasks on a TaskExecutor over a
 * single-thread executor. onTimerMessage and verifyResult compare checksums and values carried in
 * incoming messages with the app key's local handler.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class SessionClient extends ServiceLink {
    static final String TAG;
    private final int pid;
    private final ApptimizeController store;
    final Context context;
    final ErrorReporter hub;

    StateListener listener = null;
    Messenger remote = null;
    /**
     * Guarded by this; stays true from the first bindService until reset, so repeated calls start
     * only one bind.
     */
    private boolean binding = false;
    /**
     * Set by the first stop and never cleared.
     */
    boolean closed = false;
    /**
     * Single-use gate for awaitConnection: registerClient opens it after trying to register, and
     * reset opens it and replaces it with a fresh one.
     */
    private CountDownLatch connected = new CountDownLatch(1);
    private TaskExecutor executor = new TaskExecutor(Executors.newSingleThreadExecutor());
    private TaskDispatcher dispatcher;
    /**
     * Per app key, the future of the latest ChecksumMismatchTask scheduled by onTimerMessage; a
     * matching checksum removes it.
     */
    private Map<String, Future> pendingFutures = new HashMap<>();

    /**
     * Given as replyTo on registration and start; its MessageHandler runs on the dispatcher's
     * looper.
     */
    private Messenger replyMessenger;
    private ServiceConnection connection = new ConnectionListener(this);
    /**
     * Bundle keys, log texts and a format string, reached by fixed index, so reordering the
     * encoded array changes which key each call uses.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        TAG = SessionClient.class.getSimpleName();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Drops a dead link. It clears remote, installs a fresh latch and clears binding before
     * opening the old latch, so threads woken in awaitConnection see remote null, loop, rebind and
     * wait on the new latch rather than the spent one.
     */
    public void reset() {
        CountDownLatch waited = connected;
        remote = null;
        connected = new CountDownLatch(1);
        synchronized (this) {
            binding = false;
        }
        waited.countDown();
    }

    public SessionClient(ApptimizeController store, Context context, ErrorReporter hub) {
        this.store = store;
        this.context = context;
        this.hub = hub;
        this.pid = android.os.Process.myPid();
        this.dispatcher = TaskDispatcher.getInstance();
        this.replyMessenger = new Messenger(new MessageHandler(this, dispatcher.getLooper()));

    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bindService() {
        synchronized (this) {
            if (binding) {
                return;
            } else {
                binding = true;
            }
        }
        context.bindService(new Intent(context, ApptimizeService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Loops because the latch can open with remote still null, as reset does; each pass requests a
     * bind, a no-op while one is pending, and reads the connected field afresh to wait on
     * whichever latch is current.
     */
    private void awaitConnection() throws InterruptedException {
        do {
            bindService();
            connected.await();
        } while (remote == null);
    }

    /**
     * Registers this client (what 2) with its pid and replyMessenger; remote must already be set.
     * The latch opens whether or not a send succeeded, so waiters are released even when
     * registration fails.
     */
    final void registerClient() {
        Bundle data = new Bundle();
        data.putInt(STRINGS[19], this.pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(data);
        boolean shouldRetry = true;
        // At most three attempts: only a TransactionTooLargeException, matched by class, earns
        // another try after 30 ms; other failures are logged and end the loop. Three oversized
        // failures in a row end it without a log.
        for (int limit = 0; shouldRetry && limit < 3; limit += 1) {
            shouldRetry = false;
            try {
                remote.send(message);
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransactionTooLargeHolder.transactionTooLargeClass.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                    }
                } else {
                    ApptimizeLog.errorForced(TAG, STRINGS[18], e);
                }
            }
        }
        connected.countDown();
    }

    final void onReady() {}

    /**
     * Sends one message after making sure the link is up, with at most three attempts. A dead
     * service resets the link so the next attempt rebinds, an oversized transaction waits 30 ms
     * and retries, and any other failure or an interrupt is logged and stops. Three dead-object
     * failures in a row give up after the third reset.
     */
    final void deliver(Message message) {
        boolean shouldRetry = true;
        for (int limit = 0; shouldRetry && limit < 3; limit += 1) {
            shouldRetry = false;
            try {
                awaitConnection();
                remote.send(message);
            } catch (DeadObjectException e) {
                reset();
                shouldRetry = true;
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransactionTooLargeHolder.transactionTooLargeClass.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                    }
                } else {
                    ApptimizeLog.errorForced(TAG, STRINGS[17], e);
                }
            } catch (InterruptedException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[16], e);
            }
        }
    }

    /**
     * Packs an event (what 1) with key, name, time, pid and args. In the service process it is
     * handled at once without a Messenger; elsewhere it is queued as a MessageResendTask.
     */
    @Override
    public void logEvent(String applicationKey, String eventName, long time, Object[] args) {
        ArgumentChecks.checkArguments(args);
        Bundle data = new Bundle();
        data.putString(STRINGS[3], applicationKey);
        data.putString(STRINGS[4], eventName);
        data.putLong(STRINGS[1], time);
        data.putInt(STRINGS[2], pid);
        data.putSerializable(STRINGS[0], args);
        final Message message = Message.obtain();
        message.what = 1;
        message.setData(data);
        if (store.isServiceProcess()) {
            store.handleMessage(message);
        } else {
            executor.execute(new MessageResendTask(this, message));
        }
    }

    /**
     * Same packing as logEvent but with what 3 and its own key slots; in the service process it
     * goes through sendMessage rather than handleMessage.
     */
    @Override
    public void logMessage(String applicationKey, String messageName, long time, Object[] args) {
        ArgumentChecks.checkArguments(args);
        Bundle data = new Bundle();
        data.putString(STRINGS[15], applicationKey);
        data.putString(STRINGS[14], messageName);
        data.putLong(STRINGS[12], time);
        data.putInt(STRINGS[11], pid);
        data.putSerializable(STRINGS[13], args);
        final Message message = Message.obtain();
        message.what = 3;
        message.setData(data);
        if (store.isServiceProcess()) {
            store.sendMessage(message);
        } else {
            executor.execute(new MessageDeliverTask(this, message));
        }
    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        final Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = replyMessenger;
        executor.execute(new MessageDispatchTask(this, message));
    }

    @Override
    public void pause() {
        final Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        executor.execute(new MessageRetryTask(this, message));
    }

    /**
     * Queues the stop message (what 6) only on the first call.
     */
    @Override
    public void stop() {
        if (!closed) {
            closed = true;
            final Message message = Message.obtain();
            message.what = 6;
            executor.execute(new MessageForwardTask(this, message));
        }
    }

    /**
     * Reloads the key's shared snapshot under its lock and compares its checksum with the one in
     * the message. A mismatch cancels any earlier pending check for the key and schedules a
     * ChecksumMismatchTask 2000 ms out, so a burst of mismatches leaves only the latest armed; a
     * match cancels and forgets the pending check.
     */
    final void onTimerMessage(Message message) {
        Bundle data = message.getData();
        String applicationKey = data.getString(STRINGS[21]);
        long expectedChecksum = data.getLong(STRINGS[20]);
        SharedState snapshot = store.getHandler(applicationKey).getSnapshot();
        synchronized (snapshot) {
            snapshot.load();
            long actualChecksum = snapshot.getChecksum();
            if (expectedChecksum != actualChecksum) {
                Future future = pendingFutures.get(applicationKey);
                if (future != null) {
                    // cancel(false) stops a task that has not started but lets a running one
                    // finish.
                    future.cancel(false);
                }
                pendingFutures.put(applicationKey, ExecutorHolder.scheduler.schedule(
                        new ChecksumMismatchTask(this, applicationKey, expectedChecksum, actualChecksum),
                        2000,
                        TimeUnit.MILLISECONDS
                ));
            } else {
                Future future = pendingFutures.get(applicationKey);
                if (future != null) {
                    future.cancel(false);
                    pendingFutures.remove(applicationKey);
                }
            }
        }
    }

    /**
     * Recomputes an event's value from the key's handler with the message's args. Any difference
     * from the value sent, except for the event name held in STRINGS[10], is logged and posted to
     * the hub as RESULT_MISMATCH; expected 5 and actual 7 produce both.
     */
    final void verifyResult(Message message) {
        Bundle data = message.getData();
        String applicationKey = data.getString(STRINGS[9]);
        String eventName = data.getString(STRINGS[7]);
        long expected = data.getLong(STRINGS[8]);
        Object[] args = (Object[])data.getSerializable(STRINGS[6]);
        long actual = store.getHandler(applicationKey).evaluate(eventName, args);
        if (expected != actual && !eventName.equals(STRINGS[10])) {
            ApptimizeLog.warning(TAG, String.format(STRINGS[5],
                    eventName, applicationKey, Arrays.toString(args), expected, actual));
            hub.post(ErrorCode.RESULT_MISMATCH, new MismatchDetails(this,
                    applicationKey, eventName, args, expected, actual));
        }
    }

}
