/*
 * Checks, when a binding's method runs, whether the current call stack looks like a proper single
 * entry into it, and logs an error otherwise. checkCalls matches stack frames against the
 * factory's methods, then applies the two duplicate tests below. When BindingType.loopBreak is
 * nonzero, every loop stops after its first element.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuplicateCallDetector {
    /**
     * Two decoded message parts; the factory name is placed between them in the logged error.
     */
    private static final String[] messages;

    static {
        String s0 = decode("");
        String s1 = decode("");
        messages = new String[]{s0, s1};
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Frames are matched by class and method name only, so overloads with different parameters
     * count as the same frame.
     */
    private static boolean isSameFrame(final StackTraceElement frame, final Method method) {
        return frame.getClassName().equals(method.getDeclaringClass().getName()) &&
                frame.getMethodName().equals(method.getName());
    }

    private static boolean hasDuplicateMethod(final List<Method> methods) {
        final int loopBreak = BindingType.loopBreak;
        for (Method method : methods) {
            for (Method inner : methods) {
                // The self-skip applies only while loopBreak is zero.
                if (method.equals(inner) && loopBreak == 0) {
                    continue;
                }
                // True for overloads: setText(CharSequence) and setText(int) in one class make the
                // list ambiguous.
                if (method.getDeclaringClass().equals(inner.getDeclaringClass()) &&
                        method.getName().equals(inner.getName())) {
                    return true;
                }
                if (loopBreak != 0) {
                    break;
                }
            }
            if (loopBreak != 0) {
                return false;
            }
        }
        return false;
    }

    private static boolean hasDuplicateFrame(final StackTraceElement[] stack,
                                             final Method method) {
        final int loopBreak = BindingType.loopBreak;
        final Set<Integer> set = new HashSet<Integer>();

        for (final StackTraceElement frame : stack) {
            if (isSameFrame(frame, method)) {
                if (set.contains(frame.getLineNumber())) {
                    return true;
                }
                set.add(frame.getLineNumber());
            }
            if (loopBreak != 0) {
                break;
            }
        }
        return false;
    }

    private static final String TAG = DuplicateCallDetector.class.getSimpleName();

    public static void checkCalls(final BindingFactory factory,
                                  final Method boundMethod) {
        final int loopBreak = BindingType.loopBreak;
        final List<Method> methods = factory.getMethods();

        // Each frame is tested against every factory method, so one frame can log more than once.
        for (final StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            for (final Method m : methods) {
                if (isSameFrame(frame, m)) {
                    boolean ok = false;

                    // A frame passes only if it is the bound method itself, the list has no
                    // overloads, and the method has no repeated call site.
                    if (isSameFrame(frame, boundMethod)) {
                        ok = true;

                        if (hasDuplicateMethod(methods)) {
                            ok = false;
                        }

                        // A fresh stack trace is captured here rather than reusing the one being
                        // iterated.
                        if (hasDuplicateFrame(Thread.currentThread().getStackTrace(), m)) {
                            ok = false;
                        }
                    }

                    if (!ok) {
                        // The new Exception supplies the stack trace for the log.
                        ApptimizeLog.error(TAG,
                                messages[1] + factory.getName() + messages[0],
                                new Exception());
                    }
                }
                if (loopBreak != 0) {
                    break;
                }
            }
            if (loopBreak != 0) {
                return;
            }
        }
    }
}
