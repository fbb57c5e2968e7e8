/*
 * A background thread that checks whether both the main looper and TaskDispatcher still run work.
 * Each round it snapshots two volatile counters, posts postTask to the main thread, enqueues
 * pollTask, and sleeps for intervalMs. Both tick objects are given this thread. If both counters
 * changed, it starts another round. Otherwise it captures a thread dump, posts a single WATCHDOG
 * error with a StallReport, and exits.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class WatchdogThread extends Thread {
    final Watchdog outer;
    private final Handler mainHandler;
    private final int intervalMs;
    /**
     * These counters are volatile so that writes from other threads are seen by the loop without
     * locking, and run only reads them.
     */
    volatile int stateVersion = 0;
    volatile int configVersion = 0;

    WatchdogThread(Watchdog outer, int intervalMs) {
        this.outer = outer;
        // With no main looper, mainHandler is null and run returns immediately without watching
        // anything.
        mainHandler = (Looper.getMainLooper() == null) ? null : new Handler(Looper.getMainLooper());
        this.intervalMs = intervalMs;
    }

    private final Describable postTask = new MainThreadTick(this);

    private final Describable pollTask = new DispatcherTick(this);

    @Override
    public void run() {
        // flowState is read once, and when it is nonzero most of the loops below exit after a
        // single pass.
        int flowState = Apptimize.flowState;
        if (mainHandler == null) {
            return;
        }
        ApptimizeLog.debugLocal(Watchdog.TAG, strings[14]);

        while (!isInterrupted()) {
            // The snapshots are taken before posting, so any change seen after the sleep counts as
            // a reply to this round.
            int stateSnapshot = stateVersion;
            int configSnapshot = configVersion;

            ApptimizeLog.debugLocal(Watchdog.TAG, strings[12]);
            mainHandler.post(postTask);
            TaskDispatcher.enqueue(pollTask);

            // The sleep step is MethodTracer.counter while a tracer is active with a positive
            // counter. For example, with intervalMs 5000 and counter 1000, the thread sleeps five
            // times for 1000 ms each.
            int ms = (MethodTracer.current != null && MethodTracer.counter > 0) ? MethodTracer.counter : intervalMs;
            // The budget is always intervalMs, whatever the step, so a step that does not divide
            // it overshoots. For example, 5000 with a step of 3000 sleeps twice, for 6000 ms in
            // total.
            int sleepRemaining = intervalMs;
            while (sleepRemaining > 0 && !isInterrupted()) {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException ex) {
                    // Catching the exception clears the interrupt flag, and this call sets it
                    // again so the isInterrupted checks end both loops.
                    interrupt();
                    if (flowState == 0) {
                        break;
                    }
                }
                // While tracing, every sleep step logs a full thread dump to the tracer, not only
                // a detected stall.
                if (MethodTracer.current != null && MethodTracer.counter > 0) {
                    ThreadDump trace = Watchdog.collectThreadDump(new SortedIdSet(this));
                    MethodTracer.logMessage(trace.stackTraces + "" + trace.threadStates);
                }
                sleepRemaining -= ms;
                if (flowState != 0) {
                    break;
                }
            }
            // When flowState is zero, an attached debugger also ends watching, so time spent
            // paused in a debugger produces no report.
            if (isInterrupted() || (Debug.isDebuggerConnected() && flowState == 0)) break;

            ApptimizeLog.debugLocal(Watchdog.TAG, strings[7] + stateVersion + strings[9] + stateSnapshot);
            ApptimizeLog.debugLocal(Watchdog.TAG, strings[8] + configVersion + strings[4] + configSnapshot);
            // Both counters moved on, so both threads answered in time
            if (stateVersion != stateSnapshot && configVersion != configSnapshot) {
                if (flowState != 0) {
                    break;
                }
                continue;
            }

            // This point is reached only when at least one counter did not change during the
            // sleep.
            ThreadDump dump = Watchdog.collectThreadDump(new SortedIdSet(this));

            String reason;
            // An unchanged configVersion picks strings[6]. Otherwise, the reason depends on
            // whether the stack traces contain strings[5].
            if (configVersion == configSnapshot && flowState == 0) {
                reason = strings[6];
            } else {
                reason = dump.stackTraces.contains(strings[5]) ? strings[13] : strings[1];
            }
            String threadsDesc = dump.stackTraces + "" + dump.threadStates;

            // After the report is posted, the break below ends the thread, so each WatchdogThread
            // posts at most one report.
            Watchdog.client.getErrorReporter().post(ErrorCode.WATCHDOG, new StallReport(this, reason, threadsDesc));

            ApptimizeLog.debugLocal(Watchdog.TAG, strings[11] + reason);
            ApptimizeLog.debugLocal(Watchdog.TAG, strings[0] + threadsDesc);
            ApptimizeLog.debugLocal(Watchdog.TAG, strings[2] + dump.stackTraces);
            ApptimizeLog.debugLocal(Watchdog.TAG, strings[10] + dump.threadStates);
            break;
        }
        // This is logged on every exit after the handler check: interrupt, debugger, flowState
        // break, or a posted report.
        ApptimizeLog.debugLocal(Watchdog.TAG, strings[3]);
    }

    private static final String[] strings;

    // Decodes the string table: each char is XORed with a key chosen by its position
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[15];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // Same position-keyed XOR decoding, with this class's own five keys.
                switch (pos % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 113;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
