/*
 * Records nested trace events per thread (method calls plus start, error, finish and callback
 * markers) and appends them as text lines to a file in the app's files directory, but only when
 * DebugConfig.enabled is set. Each trace call pushes an entry onto the calling thread's
 * EventBatch, and endTrace pops it and writes a line with its depth, start offset and duration in
 * microseconds. Per-thread state lives in threadStates, and method descriptions and filter
 * decisions are cached in maps. Writes to the shared writer are synchronized on it and followed by
 * a delayed flush posted to the main looper. An exception in any trace call sets the static
 * disabled flag, after which every trace call returns at once.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodTracer {

    /**
     * Text for log messages, output separators, the charset and the file name; the class reads it
     * by index everywhere, so entries must keep their positions.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static MethodTracer instance;

    /** Global tracer instance for high-level event logging. */
    public static MethodTracer current;
    public static int counter = 0;

    final static String tag = MethodTracer.class.getSimpleName();
    /**
     * Set only by logFailure and never cleared in this class, so one failure turns tracing off for
     * the rest of the process.
     */
    private static boolean disabled = false;

    /**
     * Slots per thread; an entry pushed at this depth or deeper is written at once with duration
     * -1 instead of being timed.
     */
    static int maxDepth = 4;
    static int bufferSize = 50;

    /**
     * Method names that are never traced.
     */
    private static String skipNameRoot = TraceConstants.EXCLUDED_METHOD_NAME;
    /**
     * Despite the names, isTraced compares each of these against the whole method name for
     * equality, not by prefix, suffix or substring.
     */
    private static String skipNameStart = decode("");
    private static String skipNameEnd = decode("");
    private static String skipNameContains = decode("");

    /**
     * Keyed by thread id; each thread gets its own EventBatch, so depth counters are never shared
     * between threads.
     */
    private ThreadStateMap threadStates;
    OutputStreamWriter writer;
    /**
     * While true, scheduleFlush posts no further FlushTask; nothing in this class sets it back to
     * false.
     */
    boolean flushScheduled;
    private Handler handler;
    private static String methodLabel = decode("");
    private static String startLabel = decode("");
    private static String errorLabel = decode("");
    private static String finishLabel = decode("");
    private static String callbackLabel = decode("");

    private Map<java.lang.reflect.Method, String> methodNames;

    /**
     * Caches the isTraced decision per Method as 1L for traced and 0L for skipped.
     */
    private Map<java.lang.reflect.Method, Long> methodFilters;

    /**
     * Null when debugging is off, which makes getTraceName return at once without walking the
     * stack.
     */
    private final static ConcurrentHashMap<Class<?>, String> classNames =
            DebugConfig.enabled ? new ConcurrentHashMap<Class<?>, String>() : null;

    /**
     * Base for every time offset written to the file, in nanoseconds; output divides differences
     * by 1000.
     */
    private long startNanos;

    // Strings are stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded values share one String instance.
        return new String(chars).intern();
    }

    public static MethodTracer getInstance(Context context) {
        // Only the first caller's context decides the output directory; contexts passed on later
        // calls are ignored.
        if (instance == null) {
            instance = new MethodTracer(context);
        }
        return instance;
    }

    private MethodTracer(Context context) {
        // These stay null when debugging is off; trace methods check the flag before touching
        // them, and writeLine reaches them only when writer is set, which also needs the flag.
        threadStates = DebugConfig.enabled ? new ThreadStateMap(this) : null;
        methodNames = DebugConfig.enabled ? new HashMap<java.lang.reflect.Method, String>() : null;
        methodFilters = DebugConfig.enabled ? new HashMap<java.lang.reflect.Method, Long>() : null;
        writer = null;
        flushScheduled = false;

        // flushes are posted to the main thread
        handler = new Handler(Looper.getMainLooper());

        startNanos = System.nanoTime();

        if (DebugConfig.enabled) {
            try {
                ApptimizeLog.infoLocal(tag, strings[15] + context.getFilesDir().getAbsolutePath());
                File outFile = new File(context.getFilesDir().getAbsolutePath(), strings[16]);
                // Deleting first means each new instance starts an empty file even though the
                // stream below opens in append mode.
                outFile.delete();
                writer = new OutputStreamWriter(new FileOutputStream(outFile, true), strings[13]);
                System.out.println(strings[14] + writer + strings[12] + outFile);
            } catch (Exception e) {
                // On failure writer stays null, and writeLine, writeEntry and logFailure then skip
                // file output.
                ApptimizeLog.warningLocal(tag, strings[17], e);
            }
        }
    }

    public void traceMethod(final java.lang.reflect.Method method, int depth) {

        try {
            if (!DebugConfig.enabled || disabled || method == null) return;
            if (!isTraced(method)) return;
            // describeMethod caches the Method.toString text, so each method's signature string is
            // built once.
            recordEntry(TraceEventType.METHOD, describeMethod(method));

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    public void traceStart(Object tag) {

        try {
            if (!DebugConfig.enabled || disabled) return;
            recordEntry(TraceEventType.START, describeObject(tag));

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    public void traceError(Object tag) {

        try {
            if (!DebugConfig.enabled || disabled) return;
            recordEntry(TraceEventType.ERROR, describeObject(tag));

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    public void traceFinish(Object tag) {

        try {
            if (!DebugConfig.enabled || disabled) return;
            recordEntry(TraceEventType.FINISH, describeObject(tag));

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    public void traceCallback(ActivityAction tag) {

        try {
            if (!DebugConfig.enabled || disabled) return;
            recordEntry(TraceEventType.CALLBACK, describeObject(tag));

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    public static void logMessage(String msg) {

        // Goes through the public current field, not the singleton, so nothing is written until
        // some code assigns current.
        if (current != null) {
            current.writeLine(msg);
        }
    }

    private void writeLine(String msg) {

        if (writer != null) {
            EventBatch state = currentThreadState();
            synchronized (writer) {
                try {
                    // The line carries the thread's label, timestamp and depth, then microseconds
                    // since startNanos; 2,500,000 ns elapsed prints 2500.
                    writer.write(state.label +
                            "" + state.timestamp + "" + state.hits + " " + (System.nanoTime() - startNanos) / 1000 +
                            strings[7] + msg + "\n"
                    );
                    scheduleFlush();
                } catch (Exception e) {
                    ApptimizeLog.errorForced(tag, strings[6], e);
                }
            }
        }
    }

    private void recordEntry(TraceEventType type, String label) {

        // record the entry and remember when it was started
        EventBatch state = currentThreadState();

        // skip tracing while misses are pending
        if (state.misses > 0) {
            state.misses++;
            return;
        }

        pushEntry(state, type, label, System.nanoTime());
    }

    public void endTrace() {

        try {
            if (!DebugConfig.enabled || disabled) return;

            // finish logging the method exit
            EventBatch state = currentThreadState();

            // skip tracing while misses are pending
            if (state.misses > 0) {
                state.misses--;
                return;
            }

            // An endTrace with no open entry is ignored, so extra exits cannot drive the depth
            // negative.
            if (state.hits <= 0) return;
            --state.hits;
            // After the decrement, a depth at or past maxDepth belongs to an entry already written
            // by pushEntry; with maxDepth 4, the fifth nested entry is pushed at depth 4, and its
            // exit brings hits back to 4 and returns here.
            if (state.hits >= maxDepth) return;
            long startTime = state.slots[state.hits].time;
            // Nanosecond duration; writeEntry converts it and the start time to microseconds.
            long duration = System.nanoTime() - state.slots[state.hits].time;
            writeEntry(state.label, state.timestamp, state.slots[state.hits].type, state.slots[state.hits].name, state.hits, startTime, duration);

        } catch (Exception ne) {
            logFailure(ne);
        }
    }

    private void pushEntry(EventBatch state, TraceEventType type, String label, long startTime) {

        // Slots are reused across calls and allocated lazily, so a thread's depth array only grows
        // the first time each level is reached.
        if (state.hits < maxDepth) {
            if (state.slots[state.hits] == null)
                state.slots[state.hits] = new TraceEntry(this, null);
            state.slots[state.hits].type = type;
            state.slots[state.hits].name = label;
            state.slots[state.hits].time = startTime;

        } else {
            writeEntry(state.label, state.timestamp, type, label, state.hits, System.nanoTime(), -1);
        }
        // Incremented even when the entry was written directly, so every push still pairs with
        // exactly one endTrace.
        ++state.hits;
    }

    private EventBatch currentThreadState() {

        Long threadId = Thread.currentThread().getId();
        // Locked because several threads may look up or create their states at the same time.
        synchronized (threadStates) {
            EventBatch result = threadStates.get(threadId);
            if (result == null) {
                result = new EventBatch(this, threadId, Thread.currentThread().getName());
                threadStates.put(threadId, result);
            }
            return result;
        }
    }

    private String describeMethod(java.lang.reflect.Method method) {

        synchronized (methodNames) {
            String name = methodNames.get(method);
            if (name == null) {
                name = method.toString();
                methodNames.put(method, name);
            }
            return name;
        }
    }

    private String describeObject(Object tag) {
        // The default stays when tag is null, since the getClass call throws and the exception is
        // swallowed, or when the reflective lookup fails.
        String result = strings[19];
        try {
            if (tag instanceof Describable) result = ((Describable) tag).describe();
            else if (tag instanceof ValueSource) result = ((ValueSource) tag).getName();
            else if (tag instanceof ActivityAction) result = ((ActivityAction) tag).traceLabel();
            else {
                // For other types, the signature string of a public no-argument method looked up
                // by name is used, not the value that method returns.
                Method m = tag.getClass().getMethod(strings[18]);
                result = m.toString();
            }

        } catch (Exception e) {
        }
        return result;
    }

    private boolean isTraced(Method method) {
        synchronized (methodFilters) {
            Long result = methodFilters.get(method);
            if (result == null) {
                String methodName = method.getName();
                // A method is traced only when its name equals none of the four names; the result
                // is stored as a Long so the check runs once per Method.
                result = !StringUtils.areEqual(skipNameRoot, methodName)
                        && !StringUtils.areEqual(skipNameStart, methodName)
                        && !StringUtils.areEqual(skipNameEnd, methodName)
                        && !StringUtils.areEqual(skipNameContains, methodName)
                        ? 1L : 0L;
                methodFilters.put(method, result);
            }
            return result == 1L;
        }
    }

    private void writeEntry(String label, long timestamp, TraceEventType type,
                            String name, int hits, long startTime, long duration) {

        if (writer == null) return;
        synchronized (writer) {
            try {
                // Picks the label for the event type, with strings[9] for any type not listed.
                String prefix = type == TraceEventType.METHOD ? methodLabel
                        : type == TraceEventType.START ? startLabel
                        : type == TraceEventType.ERROR ? errorLabel
                        : type == TraceEventType.FINISH ? finishLabel
                        : type == TraceEventType.CALLBACK ? callbackLabel
                        : strings[9];

                // Duration -1 from pushEntry prints as 0, because -1 / 1000 is 0 in integer
                // division.
                writer.write(label +
                        "" + timestamp + "" + hits + " " + (startTime - startNanos) / 1000 +
                        strings[10] + duration / 1000 + strings[11] + prefix + " " + name + "\n"
                );
                scheduleFlush();
            } catch (Exception e) {
                ApptimizeLog.errorForced(tag, strings[8], e);
            }
        }
    }

    private void scheduleFlush() {
        if (!flushScheduled) {
            // Delays the flush by 5000 ms, so writes in that window share one flush.
            handler.postDelayed(new FlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    private void logFailure(Exception e) {

        // Set before reporting so tracing stops even if writing the failure throws as well.
        disabled = true;
        try {
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.write(strings[4] + e.getMessage() + " " + ApptimizeLog.stackTraceOf(e) + "\n");
                        // Flushes at once so the failure reaches the file without waiting for the
                        // delayed flush.
                        writer.flush();
                    } catch (Exception e2) {
                        ApptimizeLog.errorForced(tag, strings[3], e2);
                    }
                }
            }
            ApptimizeLog.errorForced(tag, strings[5], e);
        } catch (Exception e2) {
        }
    }

    public static String getTraceName(Object traced) {
        if (classNames == null) return "";
        // Results are cached per class, so the stack walk below runs once per class.
        String result = classNames.get(traced.getClass());
        if (result == null) {
            try {
                result = strings[0];
                // Finds the first frame whose file name equals strings[2], takes the frame two
                // below it as the caller's file and line, then searches deeper frames in that same
                // file for one whose class has no version suffix and prefixes its simple class
                // name and method name.
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                int i = 0;
                while (i < trace.length) {
                    if (trace[i].getFileName().equals(strings[2])) {
                        if (i + 2 < trace.length) {
                            result = trace[i + 2].getFileName() + ""
                                    + trace[i + 2].getLineNumber();
                            String file = trace[i + 2].getFileName();
                            int n = i + 3;
                            while (n < trace.length) {
                                if (!StringUtils.areEqual(file, trace[n].getFileName())) {
                                    n++;
                                    continue;
                                }
                                String fullClass = trace[n].getClassName();
                                if (fullClass != null && !hasVersionSuffix(fullClass)) {
                                    int pos = fullClass.lastIndexOf("");
                                    String className = pos == -1 ? fullClass : fullClass.substring(pos + 1);
                                    result = className + ""
                                            + trace[n].getMethodName() + ""
                                            + result;
                                    break;
                                }
                                n++;
                            }
                        }
                        // Stops after the first matching frame whether or not a deeper class name
                        // was found.
                        break;
                    }
                    i++;
                }
                // Cached even when no matching frame was found, so the default is not recomputed
                // for that class.
                classNames.put(traced.getClass(), result);

            } catch (Exception e) {
                // A frame without a file name makes the equals call throw, which lands here; this
                // fallback is returned but not cached.
                result = strings[1];
            }
        }
        return result;
    }

    private static boolean hasVersionSuffix(String fullClass) {
        // Returns true when an occurrence of the separator is followed directly by a digit; the
        // scan stops when no occurrence remains or one sits at the last character.
        int i = 0;
        while (i < fullClass.length()) {
            int pos = fullClass.indexOf("", i);
            if (pos < 0 || pos == fullClass.length() - 1) break;
            if (fullClass.charAt(pos + 1) >= '0'
                    && fullClass.charAt(pos + 1) <= '9') {
                return true;
            }
            i = pos + 1;
        }
        return false;
    }

}
