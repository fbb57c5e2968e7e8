/*
 * Keeps a process-wide, static log that appends JSON entries to a file in the app's files
 * directory. It records nothing until setup has supplied a Context (which setup does only when
 * Overrides.enabled is set) and enable has been called. The log*, methods build a JSONObject and
 * hand it to writeEntry, which opens the file on first use, pretty-prints the object and writes
 * each of its lines with a label. disable closes the writer, and the next write while enabled
 * opens it again.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Set only by setup and read only when the writer is opened, to fetch the current session
     * number.
     */
    private static ConfigContext sessionManager = null;
    /**
     * Stays null until setup runs, and writeEntry writes nothing while it is null.
     */
    private static Context context = null;
    private static boolean enabled = false;
    /**
     * Shared by all writes; opened lazily by writeEntry and released by disable.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Grows by one for every line written and is never reset, not even by disable.
     */
    private static int entryCount = 0;
    private static int sessionNumber = 0;

    // XOR-decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position modulo 5, so the same five keys repeat; for example,
            // characters 0 and 5 use the same key. XOR with the same key twice gives the original
            // character back.
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Stores the references but does not turn logging on, and ignores the call entirely unless
     * Overrides.enabled is set.
     */
    public static void setup(ConfigContext cfgContext, Context context) {
        if (Overrides.enabled) {
            sessionManager = cfgContext;
            Analytics.context = context;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        // Logged before enabled is cleared, because logMessage writes nothing once logging is off.
        logMessage(STRINGS[17]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                return;
            } finally {
                // Runs even when close throws and the catch returns, so the writer is always
                // dropped and the next write opens a new one.
                writer = null;
            }
        }
    }

    public static void logField(String field, Object value) {
        if (!Overrides.enabled) {
            return;
        }
        if (enabled) {
            // A null value is replaced by a fixed string, and a value whose text contains either
            // of two marker substrings is dropped without any entry.
            String obj = value == null ? STRINGS[19] : value.toString();
            if (!obj.contains(STRINGS[20]) && !obj.contains(STRINGS[18])) {
                try {
                    writeEntry("", new JSONObject().put(field, obj));
                } catch (JSONException e) {
                    // If building the object fails, an empty object is still written so the call
                    // leaves a trace.
                    writeEntry("", new JSONObject());
                }
            }
        }
    }

    public static void logValue(String name, Object value) {
        if (!Overrides.enabled) {
            return;
        }
        if (enabled) {
            String obj = value == null ? STRINGS[11] : value.toString();
            if (!obj.contains(STRINGS[12])) {
                try {
                    // The current thread's stack trace is stored as a single string beside the
                    // value.
                    writeEntry("", new JSONObject().put(name, obj).put(STRINGS[13], Arrays.toString(Thread.currentThread().getStackTrace())));
                } catch (JSONException e) {
                    writeEntry("", new JSONObject());
                }
            }
        }
    }

    public static void logMessage(String message) {
        if (!Overrides.enabled)
            return;

        if (enabled) {
            try {
                writeEntry("", new JSONObject().put(STRINGS[21], message).put(STRINGS[22], Arrays.toString(Thread.currentThread().getStackTrace())));
            } catch (JSONException e) {
                writeEntry("", new JSONObject());
            }
        }
    }

    public static void logList(String name, List<ConfigGroup> list) {
        final boolean logFlag = ApptimizeLog.enabled;
        if (Overrides.enabled && enabled) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (ConfigGroup configGroup : list) {
                    jsonArray.put(configGroup.toJson());
                    if (logFlag) {
                        break;
                    }
                }
                writeEntry("", new JSONObject().put(STRINGS[14], name).put(STRINGS[15], Arrays.toString(Thread.currentThread().getStackTrace())).put(STRINGS[16], jsonArray));
            } catch (JSONException e) {
                writeEntry("", new JSONObject());
            }
        }
    }

    /**
     * Synchronized so that appends and the shared counters stay consistent across threads.
     */
    public static synchronized void writeEntry(String entryName, JSONObject field) {
        if (!Overrides.enabled)
            return;
        if (enabled && context != null) {
            if (writer == null) {
                try {
                    ApptimizeLog.infoLocal(TAG, STRINGS[2] + context.getFilesDir().getAbsolutePath());
                    File file = new File(context.getFilesDir().getAbsolutePath(), STRINGS[6]);
                    // Opens the file in append mode, so earlier entries in it are kept.
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[7]);
                    System.out.println(STRINGS[9] + writer + STRINGS[1] + file);
                    // Set before the message below so that this first entry already carries the
                    // new session number.
                    sessionNumber = sessionManager.getRuntime().getSessionNumber();
                    // The call comes back into this method; the lock is reentrant and the writer
                    // is already set, so it writes directly.
                    logMessage(STRINGS[8] + sessionNumber);
                } catch (Exception e) {
                    ApptimizeLog.errorLocal(TAG, STRINGS[5], e);
                }
            }
            if (writer != null) {
                try {
                    // Indents by four spaces and splits the result, so one object can become
                    // several labelled lines.
                    String[] split = field.toString(4).split(STRINGS[10]);
                    for (int i = 0; i < split.length; i++) {
                        // The label joins entryName, the session number and the counter directly,
                        // then a separator, then the line; for example, session 3 and count 12
                        // give "312" followed by the separator.
                        String entryLabel = "" + entryName + sessionNumber + "" + entryCount + STRINGS[4] + split[i];
                        entryCount++;
                        if (writer != null) {
                            try {
                                // A failed line is skipped, and the remaining lines are still
                                // written.
                                writer.write(entryLabel + "\n");
                            } catch (Exception ex) {
                                // ignore
                            }
                        }
                    }
                    try {
                        // Flushed once, after all lines of the entry are written.
                        writer.flush();
                    } catch (Exception ex) {
                        // ignore
                    }
                } catch (JSONException ex) {
                    ApptimizeLog.errorLocal(TAG, STRINGS[0] + entryName + STRINGS[3] + field, ex);
                }
            }
        }
    }
}
