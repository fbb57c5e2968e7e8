/*
 * Routes every log call through two private log methods, one with a Throwable and one without.
 * Each public entry point fixes a level and two flags. A forced call still logs when DeveloperMode
 * is off, with its tag swapped for a fixed one; a local call never reaches RemoteLogger.
 * Non-forced calls outside developer mode return at once. The Android log is written when
 * developer mode is on or the level's ordinal is at least minLevel's, through Log.v/d/i/w/e chosen
 * by LogLevelMapping.levelCodes with a prefix from messages. The static initializer fills messages
 * and sets minLevel before any call can run.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeLog {
    public static boolean enabled;
    /**
     * Threshold compared by enum ordinal in both log methods; it gates only the Android log, never
     * the remote call, and it is skipped entirely while DeveloperMode is enabled.
     */
    private static ApptimizeOptions.LogLevel minLevel;
    /**
     * Twelve prefixes and tags filled by the static initializer: indexes 11, 6, 9, 10 and 7 prefix
     * verbose through error messages without a Throwable, 0, 4, 2, 1 and 3 those with one, and 8
     * and 5 replace the tag on forced calls outside developer mode.
     */
    private static final String[] messages;

    /**
     * Affects every later call in the process; a null level makes the threshold check throw on the
     * next call that reaches it with developer mode off, since the check then reads
     * minLevel.ordinal().
     */
    public static void setLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    /**
     * Builds a trimmed chain of plain Throwables by recursing through getCause: each copy keeps
     * only the message and the top stack frame, or no frames if the original had none. For A
     * caused by B the result is Throwable(A's message, Throwable(B's message, null)), each with at
     * most one frame, and the original exception classes are lost.
     */
    private static Throwable copyThrowable(Throwable t) {
        if (t == null) {
            return null;
        }
        // The cause is copied first so it can be attached through the constructor; recursion ends
        // when getCause returns null.
        Throwable res = new Throwable(t.getMessage(), ApptimizeLog.copyThrowable(t.getCause()));
        if (t.getStackTrace().length == 0) {
            res.setStackTrace(new StackTraceElement[0]);
        } else {
            res.setStackTrace(new StackTraceElement[]{t.getStackTrace()[0]});
        }
        return res;
    }

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * Plain level methods pass forced=false and localOnly=false, so they are silent unless
     * DeveloperMode is enabled, and when it is they go both to RemoteLogger and the Android log.
     */
    public static void debug(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, t);
    }

    public static void verbose(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }

    public static void warning(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }

    public static void warning(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, t);
    }

    /**
     * Forced variants still log with developer mode off, but under the replacement tag from
     * messages rather than the caller's tag.
     */
    public static void debugForced(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }

    public static void errorForced(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }

    public static void errorForced(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, t);
    }

    public static void infoForced(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }

    public static void infoForced(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, t);
    }

    public static void verboseForced(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }

    public static void warningForced(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }

    public static void warningForced(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, t);
    }

    /**
     * Local variants are not forced, so they stay silent outside developer mode, and they never
     * call RemoteLogger.
     */
    public static void debugLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }

    public static void debugLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, t);
    }

    public static void errorLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }

    public static void errorLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, t);
    }

    public static void infoLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }

    public static void infoLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, t);
    }

    public static void warningLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }

    public static void warningLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, t);
    }

    /**
     * Forced local variants write to the Android log even with developer mode off, under the
     * replacement tag, and never send anything remotely.
     */
    public static void debugForcedLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }

    public static void errorForcedLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }

    public static void errorForcedLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, t);
    }

    public static void infoForcedLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }

    public static void infoForcedLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg, t);
    }

    public static void verboseForcedLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }

    public static void warningForcedLocal(String tag, String msg) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }

    public static void warningForcedLocal(String tag, String msg, Throwable t) {
        ApptimizeLog.log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, t);
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean forced, boolean localOnly, String tag, String msg) {
        // Outside developer mode only forced calls get past here, and the caller's tag is
        // overwritten, so it is never shown in that mode.
        if (!DeveloperMode.enabled) {
            if (forced) {
                tag = messages[8];
            } else {
                return;
            }
        }
        // Remote logging runs before the threshold check, so a non-local message below minLevel is
        // still sent to RemoteLogger.
        if (!localOnly) {
            RemoteLogger.log(level.getTag(), tag, msg, null);
        }
        if (DeveloperMode.enabled || minLevel.ordinal() <= level.ordinal()) {
            // levelCodes turns the level's ordinal into a code from 1 to 5 picking verbose, debug,
            // info, warning or error; any other code writes nothing locally.
            switch (LogLevelMapping.levelCodes[level.ordinal()]) {
                case 1: {
                    Log.v(tag, messages[11] + msg);
                    break;
                }
                case 2: {
                    Log.d(tag, messages[6] + msg);
                    break;
                }
                case 3: {
                    Log.i(tag, messages[9] + msg);
                    break;
                }
                case 4: {
                    Log.w(tag, messages[10] + msg);
                    break;
                }
                case 5: {
                    Log.e(tag, messages[7] + msg);
                    break;
                }
            }
        }
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean forced, boolean localOnly, String tag, String msg, Throwable t) {
        if (!DeveloperMode.enabled) {
            if (forced) {
                // Same gate as the plain method, but the replacement tag comes from a different
                // table entry.
                tag = messages[5];
            } else {
                return;
            }
        }
        // When ApptimizeBootstrap has pending calls and developer mode is off, both RemoteLogger
        // and the Android log receive the trimmed copy instead of the full exception.
        if (ApptimizeBootstrap.hasPendingCalls() && !DeveloperMode.enabled) {
            t = ApptimizeLog.copyThrowable(t);
        }
        if (!localOnly) {
            RemoteLogger.log(level.getTag(), tag, msg, t);
        }
        // The same threshold rule as the plain method applies; the Throwable is passed along so
        // Log prints its trace after the prefixed message.
        if (DeveloperMode.enabled || minLevel.ordinal() <= level.ordinal()) {
            switch (LogLevelMapping.levelCodes[level.ordinal()]) {
                case 1: {
                    Log.v(tag, messages[0] + msg, t);
                    break;
                }
                case 2: {
                    Log.d(tag, messages[4] + msg, t);
                    break;
                }
                case 3: {
                    Log.i(tag, messages[2] + msg, t);
                    break;
                }
                case 4: {
                    Log.w(tag, messages[1] + msg, t);
                    break;
                }
                case 5: {
                    Log.e(tag, messages[3] + msg, t);
                    break;
                }
            }
        }
    }

    static {
        // Strings are stored XOR-masked with a five-value repeating key.
        String[] decoded = new String[12];
        decoded[0] = "";
        decoded[1] = "";
        decoded[2] = "";
        decoded[3] = "";
        decoded[4] = "";
        decoded[5] = "";
        decoded[6] = "";
        decoded[7] = "";
        decoded[8] = "";
        decoded[9] = "";
        decoded[10] = "";
        decoded[11] = "";
        // Each character is XORed with a key value picked by its position mod 5; position 7 gives
        // 7 % 5 = 2, so mask 64.
        for (int index = 0; index < decoded.length; ++index) {
            char[] chars = decoded[index].toCharArray();
            for (int position = 0; position < chars.length; ++position) {
                int mask;
                switch (position % 5) {
                    case 0: {
                        mask = 20;
                        break;
                    }
                    case 1: {
                        mask = 119;
                        break;
                    }
                    case 2: {
                        mask = 64;
                        break;
                    }
                    case 3: {
                        mask = 38;
                        break;
                    }
                    default: {
                        mask = 62;
                    }
                }
                chars[position] = (char)(chars[position] ^ mask);
            }
            // Interning lets equal strings share one instance across the process.
            decoded[index] = new String(chars).intern();
        }
        // The table is published only after every entry has been unmasked.
        messages = decoded;
        // Default threshold; setLevel replaces it later.
        minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    }
}
