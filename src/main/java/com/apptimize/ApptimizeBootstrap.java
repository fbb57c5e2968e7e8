/*
 * Loads a native method-hooking engine, confirms that its hooks fire, and then sends each
 * intercepted call to the listeners or replacer registered for that method. setUp runs in a fixed
 * order: device checks, class preloading, a one-time reflective load of an engine class and an
 * ABI-specific jar, engine start, probe hooks, and a final verify. hooksStarted is set only after
 * every step passes. The flags, the engine reference and the two Method-keyed maps are static and
 * shared, and most accessors take the class lock. Registering any hook calls into engine, so a
 * successful load must come first; hooked calls then enter through a(Object, Method, Object,
 * Object...).
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class ApptimizeBootstrap {
    /**
     * Set only by markSetupRequested; describeState and isConfigured read it.
     */
    private static boolean setupRequested;
    /**
     * Becomes true only at the end of a setUp call that passed every check; isActive and
     * isSupported depend on it.
     */
    private static boolean hooksStarted;
    /**
     * Holds the boolean returned by the engine call in a(ConfigContext, String, String); s()
     * exposes it.
     */
    private static boolean s;
    /**
     * Set by x() and cleared by c(); while it is true, isActive reports m instead of e.
     */
    private static boolean n;
    /**
     * Defaults to true; a(boolean) sets it and logs a warning when it is turned off.
     */
    private static boolean e;
    /**
     * Defaults to true; b(boolean) sets it and logs a warning when it is turned off.
     */
    private static boolean m;
    /**
     * Volatile because a(Object, Method, Object, Object...) reads it on every hooked call without
     * taking the class lock.
     */
    private static volatile boolean tracingDisabled;
    /**
     * Raised and lowered around each hooked call; hasPendingCalls reports whether it is above
     * zero.
     */
    private static final ThreadDepthCounter callDepth;
    /**
     * The CopyOnWriteArrayList values let dispatchToListeners iterate outside the lock while other
     * threads append listeners.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodInterceptor>> listenersByMethod;
    /**
     * Holds at most one replacer per method; a later setReplacer for the same method overwrites
     * the earlier one.
     */
    private static Map<Method, CallReplacer> replacersByMethod;
    /**
     * Engine class returned by loadEngineClass; the jar load, the key call and the call-limit call
     * all invoke static methods on it by reflection.
     */
    private static Class<?> r;
    private static HookEngine engine;
    /**
     * One-shot guard for a(ConfigContext, Context, String, String); it is set before any checks
     * run.
     */
    private static boolean q;
    /**
     * Chosen once at class init from one of two constants, depending on whether the SDK level is N
     * or later.
     */
    public static String c;
    /**
     * With engineLoaded, caches the load outcome so the engine jar is written and loaded at most
     * once per process.
     */
    private static boolean loadAttempted;
    private static boolean engineLoaded;
    /**
     * Checked by hooksWork after its probe calls; recoverFromFailure clears it.
     */
    static boolean calendarProbeHit;
    static boolean helperProbeRan;
    static boolean helperProbeHit;
    /**
     * Decoded string table; every t[i] lookup in the class uses a fixed index into it.
     */
    private static final String[] t;

    static {
        // The table is decoded in place before any other field is set, so the later entries read
        // by static code are already plain text.
        String[] strings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
        t = strings;

        setupRequested = false;
        hooksStarted = false;
        s = false;
        n = false;
        e = true;
        m = true;
        tracingDisabled = false;
        callDepth = new ThreadDepthCounter();
        listenersByMethod = new HashMap<>();
        replacersByMethod = new HashMap<>();
        r = null;
        q = false;
        // decode is called directly here instead of reading t, so this line does not rely on the
        // order of the table.
        c = isAndroid7OrLater() ? decode("") : decode("");
        loadAttempted = false;
        engineLoaded = false;
        calendarProbeHit = false;
        helperProbeRan = false;
        helperProbeHit = false;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        // XOR with a key that repeats every five characters; applying decode twice returns the
        // input. Example: index 7 gives 7 % 5 = 2, so that character is XORed with 91.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the shared canonical instance, so equal constants are one object.
        return new String(chars).intern();
    }

    /**
     * Synchronized so the change pairs with the locked read in isActive.
     */
    public static synchronized void x() {
        n = true;
    }

    public static synchronized void c() {
        n = false;
    }

    /**
     * Not synchronized, unlike isActive, which reads e under the class lock.
     */
    public static void a(boolean value) {
        e = value;
        if (!e) {
            ApptimizeLog.warning(t[150], t[151]);
        }
    }

    public static void b(boolean value) {
        m = value;
        if (!m) {
            ApptimizeLog.warning(t[109], t[108]);
        }
    }

    public static void markSetupRequested() {
        setupRequested = true;
    }

    /**
     * The order of the checks decides the result. For example, with setupRequested true and both e
     * and m false, t[113] is returned even before hooks start. With hooks started, e false and m
     * true, control falls through to t[111].
     */
    public static synchronized String describeState() {
        if (!setupRequested) {
            return t[114];
        }

        if (!e && !m) {
            return t[113];
        }

        if (!hooksStarted) {
            return t[112];
        }

        if (e && m) {
            return t[110];
        }

        if (e) {
            return t[115];
        }

        return t[111];
    }

    /**
     * Example: if n is true and m is false, the result is false even when e is true.
     */
    public static synchronized boolean isActive() {
        if (!hooksStarted) {
            return false;
        }

        if (n) {
            return m;
        }

        return e;
    }

    /**
     * True only between markSetupRequested and a setUp call that succeeds.
     */
    public static synchronized boolean isConfigured() {
        if (setupRequested && !hooksStarted) {
            return true;
        }

        return false;
    }

    /**
     * Looks only at hooksStarted and e; m and n make no difference here.
     */
    public static synchronized boolean isSupported() {
        if (!hooksStarted) {
            return false;
        }

        if (!e) {
            return false;
        }

        return true;
    }

    public static synchronized boolean isEnabledOrVerbose() {
        if (!e && !m) {
            return false;
        }

        return true;
    }

    public static boolean s() {
        return s;
    }

    public static void disableTracing() {
        tracingDisabled = true;
    }

    public static void enableTracing() {
        tracingDisabled = false;
    }

    /**
     * True while a hooked call is between its increment and decrement in a(Object, Method, Object,
     * Object...).
     */
    public static boolean hasPendingCalls() {
        return callDepth.getDepth() > 0;
    }

    private static boolean q() {
        return false;
    }

    /**
     * The device checks run before loadAttempted is set, so a rejected device is checked again on
     * each call. Once loading starts, later calls just return engineLoaded. Passing
     * ignoreDeviceChecks true skips both blocklists.
     */
    private static boolean a(Context context, ConfigContext config, boolean ignoreDeviceChecks) {
        if (loadAttempted) {
            return engineLoaded;
        }

        if (!ignoreDeviceChecks && HookDeviceLists.breaksHooks()) {
            reportUnsupported(config, true, t[37]);
            return false;
        }

        if (!ignoreDeviceChecks && isArt() && isUnsupportedDevice(config)) {
            return false;
        }

        loadAttempted = true;

        if (q()) {
            config.getErrorReporter().report(t[18], t[13], Build.BRAND + t[50] + Build.MODEL);
            return false;
        }

        final List<String> jarHashes = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();

        // Disk writes are allowed for this thread while the jar files are written; the outer
        // finally restores the previous policy on every return path.
        final StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (isArt()) {
                r = loadEngineClass(context, t[22], t[31]);
                if (r == null) {
                    return false;
                }
                ArtHookEngine hooks = new ArtHookEngine(r, config);
                engine = hooks;

                // On arm64 the 64-bit jar is queued first and the 32-bit jar after it, so the
                // 32-bit jar is only a fallback. needsNewerJar takes precedence over the SDK
                // checks. Example: an arm64 device on N without the newer need queues the Android7
                // arm64 jar and then the Android7 arm jar, with ids t[47] and t[21].
                if (DeviceAbis.hasArm() || DeviceAbis.hasArm64()) {
                    if (DeviceAbis.hasArm64()) {
                        String jar;
                        if (hooks.needsNewerJar()) {
                            jar = NewerArtEngineJars.arm64();
                        } else if (isAndroid6()) {
                            jar = Android6EngineJars.arm64();
                        } else if (isAndroid7()) {
                            jar = Android7EngineJars.arm64();
                        } else {
                            jar = ArtEngineJars.arm64();
                        }

                        // An empty jar is skipped together with its id, which keeps jarHashes and
                        // ids aligned by index.
                        if (jar.length() > 0) {
                            jarHashes.add(jar);
                            if (hooks.needsNewerJar()) {
                                ids.add(t[48]);
                            } else if (isAndroid6()) {
                                ids.add(t[33]);
                            } else if (isAndroid7()) {
                                ids.add(t[47]);
                            } else {
                                ids.add(t[20]);
                            }
                        }
                    }

                    String jar;
                    if (hooks.needsNewerJar()) {
                        jar = NewerArtEngineJars.arm();
                    } else if (isAndroid6()) {
                        jar = Android6EngineJars.arm();
                    } else if (isAndroid7()) {
                        jar = Android7EngineJars.arm();
                    } else {
                        jar = ArtEngineJars.arm();
                    }

                    if (jar.length() > 0) {
                        jarHashes.add(jar);
                        if (hooks.needsNewerJar()) {
                            ids.add(t[27]);
                        } else if (isAndroid6()) {
                            ids.add(t[26]);
                        } else if (isAndroid7()) {
                            ids.add(t[21]);
                        } else {
                            ids.add(t[29]);
                        }
                    }
                } else if (DeviceAbis.hasX86() || DeviceAbis.hasX86_64()) {
                    if (DeviceAbis.hasX86_64()) {
                        String jar;
                        if (hooks.needsNewerJar()) {
                            jar = NewerArtEngineJars.x86_64();
                        } else if (isAndroid6()) {
                            jar = Android6EngineJars.x86_64();
                        } else if (isAndroid7()) {
                            jar = Android7EngineJars.x86_64();
                        } else {
                            jar = ArtEngineJars.x86_64();
                        }

                        if (jar.length() > 0) {
                            jarHashes.add(jar);
                            if (hooks.needsNewerJar()) {
                                ids.add(t[45]);
                            } else if (isAndroid6()) {
                                ids.add(t[42]);
                            } else if (isAndroid7()) {
                                ids.add(t[40]);
                            } else {
                                ids.add(t[51]);
                            }
                        }
                    }

                    String jar;
                    if (hooks.needsNewerJar()) {
                        jar = NewerArtEngineJars.x86();
                    } else if (isAndroid6()) {
                        jar = Android6EngineJars.x86();
                    } else if (isAndroid7()) {
                        jar = Android7EngineJars.x86();
                    } else {
                        jar = ArtEngineJars.x86();
                    }

                    if (jar.length() > 0) {
                        jarHashes.add(jar);
                        if (hooks.needsNewerJar()) {
                            ids.add(t[30]);
                        } else if (isAndroid6()) {
                            ids.add(t[24]);
                        } else if (isAndroid7()) {
                            ids.add(t[41]);
                        } else {
                            ids.add(t[15]);
                        }
                    }
                } else {
                    // loadAttempted is already true at this point, so later calls return false
                    // without reporting again.
                    config.getErrorReporter().report(t[49], t[28], DeviceAbis.describe());
                    return false;
                }
            } else {
                r = loadEngineClass(context, t[53], t[46]);
                if (r == null) {
                    return false;
                }

                // On Dalvik only one jar is queued, and arm is preferred over x86.
                engine = new DalvikHookEngine(r, config);

                if (DeviceAbis.hasArm()) {
                    jarHashes.add(DalvikEngineJars.arm());
                    ids.add(t[35]);
                } else if (DeviceAbis.hasX86()) {
                    jarHashes.add(DalvikEngineJars.x86());
                    ids.add(t[34]);
                } else {
                    config.getErrorReporter().report(t[14], t[38], DeviceAbis.describe());
                    return false;
                }
            }

            // Reached when every selected jar was empty.
            if (jarHashes.isEmpty()) {
                config.getErrorReporter().report(t[44], t[19], DeviceAbis.describe());
                return false;
            }

            // One file path is reused for every candidate jar and deleted by the finally below.
            final File tempJar = new File(context.getFilesDir().getPath(), t[23]);

            try {
                // Candidates are tried in queue order. An InvocationTargetException on any
                // candidate except the last moves on to the next one; on the last it is rethrown
                // to the catch below, which reports it. Example: with two jars, if the first fails
                // then i == 0 is not 1, so the second is tried.
                for (int i = 0; i < jarHashes.size(); i++) {
                    final OutputStream os = new BufferedOutputStream(new FileOutputStream(tempJar));
                    os.write(EngineJarReader.read(jarHashes.get(i)));
                    // The stream is closed before loading so the file is complete when the engine
                    // reads it.
                    os.close();

                    EngineJarPreparation.prepare(config);

                    try {
                        r.getMethod(t[11], String.class).invoke(null, tempJar.getAbsolutePath());
                        // engineLoaded becomes true only here, so later calls to this method
                        // return true only after a successful load.
                        engineLoaded = true;
                        ApptimizeLog.debug(t[10], t[43] + ids.get(i));
                        return true;
                    } catch (InvocationTargetException e) {
                        if (i == jarHashes.size() - 1) {
                            throw e;
                        }
                    }
                }
                return false;
            } catch (IOException e) {
                config.getErrorReporter().report(t[36], t[17] + e.getClass().getName() + t[52], ApptimizeLog.stackTraceOf(e));
                return false;
            } catch (NoSuchMethodException e) {
                config.getErrorReporter().report(t[16], t[32], ApptimizeLog.stackTraceOf(e));
                return false;
            } catch (IllegalAccessException e) {
                config.getErrorReporter().report(t[25], t[12], ApptimizeLog.stackTraceOf(e));
                return false;
            } catch (InvocationTargetException e) {
                config.getErrorReporter().report(t[9], t[39], ApptimizeLog.stackTraceOf(e));
                return false;
            } finally {
                // The file is deleted after the load call returns, whether the load succeeded or
                // failed.
                tempJar.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
    }

    public static synchronized boolean setUp(Context context,
                                       ConfigContext config, boolean requireApptimizeStart, String appKey, String userId) {
        // When the switch is on, nothing at all runs on ART, not even the device checks.
        if (isArt() && HookSwitches.skipOnArt) {
            return false;
        }

        // Runs before the engine loads and before any hook is placed.
        preloadClasses();

        if (!a(context, config, false)) {
            ApptimizeLog.debug(t[147], t[146]);
            return false;
        }

        // The key call runs between the load and the engine start. It reuses the cached load
        // result, so the jar is not loaded a second time.
        if (appKey != null) {
            a(config, context, appKey, userId);
        }

        if (!engine.start(requireApptimizeStart)) {
            ApptimizeLog.debug(t[149], t[142]);
            return false;
        }

        // Probes the live engine with real calls before the final verify.
        if (!hooksWork()) {
            ApptimizeLog.debug(t[148], t[144]);
            return false;
        }

        if (!engine.verify()) {
            ApptimizeLog.debug(t[143], t[145]);
            return false;
        }

        // Runs before hooksStarted is set, so isActive is still false while it executes.
        AfterEngineStart.run();

        hooksStarted = true;

        return true;
    }


    private static void preloadClasses() {
        // A single try covers every lookup, so the first name that fails to load stops all the
        // names after it.
        try {
            Class.forName(t[133]);
            Class.forName(t[121]);
            Class.forName(t[141]);
            Class.forName(t[128]);
            Class.forName(t[120]);
            Class.forName(t[117]);
            Class.forName(t[130]);
            Class.forName(t[116]);
            Class.forName(t[134]);
            Class.forName(t[123]);
            Class.forName(t[125]);
            Class.forName(t[137]);
            Class.forName(t[138]);
            Class.forName(t[132]);
            Class.forName(t[122]);
            Class.forName(t[126]);
            Class.forName(t[131]);
            Class.forName(t[127]);
            Class.forName(t[135]);
            Class.forName(t[124]);
            Class.forName(t[140]);
            Class.forName(t[129]);
            Class.forName(t[139]);
            Class.forName(t[136]);
            Class.forName(t[119]);
            Class.forName(t[118]);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while hooks are active. Otherwise the local throw leads into the catch, which
     * runs a GC on ART and clears calendarProbeHit.
     */
    static void recoverFromFailure() {
        try {
            if (!isActive()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isArt()) {
                Runtime.getRuntime().gc();
            }
            calendarProbeHit = false;
        }
    }

    /**
     * The probes use addListener directly, because hooksStarted is still false and the public
     * registration methods would return early. Success requires the helper probe to have both run
     * and hit, and the calendar probe to have hit.
     */
    private static boolean hooksWork() {
        try {
            addListener(SdkStateHelper.class.getDeclaredMethod("", String.class), new HelperProbeHook(), 1, false);
            SdkStateHelper._access$300(t[54]);

            // Below N, a no-argument calendar method is hooked and then triggered through
            // setGregorianChange. From N on, a two-int method is hooked and a second declared
            // method is invoked reflectively, with any exception it throws ignored.
            if (!isAndroid7OrLater()) {
                addListener(GregorianCalendar.class.getDeclaredMethod(t[56]), new LegacyCalendarProbeHook(), 0, false);

                new GregorianCalendar().setGregorianChange(new Date());
            } else {
                Method interceptedMethod = GregorianCalendar.class.getDeclaredMethod(t[57], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(t[55]);

                if (interceptedMethod != null && triggerMethod != null) {
                    addListener(interceptedMethod, new CalendarProbeHook(), 0, false);
                    try {
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {
                    }
                }
            }

            if (!calendarProbeHit || !helperProbeRan || !helperProbeHit) {
                return false;
            }

            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * q is set before the SDK and load checks, so the body runs at most once even when an attempt
     * fails. The load here ignores the device blocklists.
     */
    public static synchronized void a(ConfigContext config, Context context, String appKey, String userId) {
        if (q) {
            return;
        }

        q = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!a(context, config, true)) {
            ApptimizeLog.debug(t[152], t[153]);
            return;
        }

        // s keeps the value from the last run, and this method runs at most once.
        s = a(config, appKey, userId);
    }

    private static boolean a(ConfigContext config, String appKey, String userId) {
        try {
            // The engine returns a Boolean that is unboxed here; each reflective failure is
            // reported with its own code and yields false.
            boolean result = (Boolean) r.getMethod(t[64], String.class, String.class).invoke(null, appKey, userId);
            ApptimizeLog.debug(t[58], t[66] + result + t[63] + appKey);
            return result;
        } catch (NoSuchMethodException e) {
            config.getErrorReporter().report(t[62], t[59], ApptimizeLog.stackTraceOf(e));
            return false;
        } catch (IllegalAccessException e) {
            config.getErrorReporter().report(t[60], t[67], ApptimizeLog.stackTraceOf(e));
            return false;
        } catch (InvocationTargetException e) {
            config.getErrorReporter().report(t[61], t[65], ApptimizeLog.stackTraceOf(e));
            return false;
        }
    }

    public static void o() {
        if (HookSwitches.callLimitEnabled) {
            // Passes -1 to a(int).
            a(-1);
        }
    }

    public static void a(final int max) {
        if (HookSwitches.callLimitEnabled) {
            // The helper task runs before the engine is called. Any exception, including one
            // raised when r has not been loaded, is only logged at verbose level.
            BootstrapTasks.run(new BeforeCallLimitChange());
            ApptimizeLog.verbose(t[79], t[76]);
            try {
                r.getMethod(t[78], int.class).invoke(null, max);
            } catch (Exception e) {
                ApptimizeLog.verbose(t[77], t[75] + e);
            }
        }
    }

    /**
     * The engine hooks a method only when neither map has an entry for it, so argumentCount and
     * flag take effect only on the first hook. The same listener added twice is stored twice.
     */
    static synchronized void addListener(Method method, MethodInterceptor listener, int argumentCount, boolean flag) {
        if (!listenersByMethod.containsKey(method)) {
            if (!replacersByMethod.containsKey(method)) {
                engine.hook(method, argumentCount, flag);
            }

            listenersByMethod.put(method, new CopyOnWriteArrayList<MethodInterceptor>());
        }
        listenersByMethod.get(method).add(listener);
    }

    public static synchronized void hookMethod(Method method, MethodInterceptor listener) {
        if (!isActive()) {
            return;
        }
        // Passes an argument count of 0.
        addListener(method, listener, 0, false);
    }

    public static synchronized void addListenerIfReady(Method method, MethodInterceptor listener) {
        if (!isActive()) {
            return;
        }

        Class<?>[] args = method.getParameterTypes();

        // More than seven parameters are rejected, and this check runs only while hooks are
        // active.
        if (args.length > 7) {
            throw new IllegalArgumentException(t[8]);
        }

        addListener(method, listener, args.length, false);
    }

    public static synchronized void registerHook(Method method, MethodInterceptor listener) {
        // Only the first listener for a method gets through this path; later ones are dropped.
        if (!listenersByMethod.containsKey(method)) {
            hookMethod(method, listener);
        }
    }

    public static synchronized void addListenerIfAbsent(Method method, MethodInterceptor listener) {
        if (!listenersByMethod.containsKey(method)) {
            addListenerIfReady(method, listener);
        }
    }

    /**
     * Returns true whenever the method is found, even if no listener was added because hooks were
     * inactive.
     */
    public static boolean a(MethodInterceptor listener, Class<?> clazz, String name, Class<?>... args) {
        try {
            addListenerIfReady(ReflectionUtils.findMethod(clazz, name, args), listener);
            return true;
        } catch (NoSuchMethodException e) {}
        return false;
    }

    /**
     * Walks up the class chain through getSuperclass until it reaches null. Every declared
     * overload with a matching name is registered at each level.
     */
    public static void a(Class<?> clazz, String name, MethodInterceptor listener) {
        if (clazz == null) {
            return;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                registerHook(method, listener);
            }
        }

        a(clazz.getSuperclass(), name, listener);
    }

    static synchronized void setReplacer(Method method, CallReplacer interceptor) {
        // The engine hook is placed only for a method with no existing listener or replacer; the
        // replacer is stored in either case.
        if (!replacersByMethod.containsKey(method)) {
            if (!listenersByMethod.containsKey(method)) {
                engine.hook(method, 0, false);
            }
        }

        replacersByMethod.put(method, interceptor);
    }


    public static Object a(Object object, Method method, Object defaultValue, Object... args) {
        // Calls on View targets return the default while tracing is off, and these calls are not
        // counted in callDepth.
        if (tracingDisabled && object instanceof View)
            return defaultValue;
        try {
            // The increment happens inside the try, so the finally decrements on every exit path.
            callDepth.increment();
            return SafeRunner.run(t[107], defaultValue, new MethodInvocation(method, object, defaultValue, args), false);
        } finally {
            callDepth.decrement();
        }
    }

    /**
     * The maps are read under the class lock, but the callbacks run without it. A replacer
     * overrides all listeners. The values listeners return are ignored, so the default is returned
     * unchanged.
     */
    static Object dispatchToListeners(Object object, Method method, Object defaultValue, Object[] args) {
        if (MethodTracer.current != null) {
            MethodTracer.current.traceMethod(method, args.length);
        }
        try {
            CallReplacer interceptor;
            CopyOnWriteArrayList<MethodInterceptor> listeners;
            synchronized (ApptimizeBootstrap.class) {
                interceptor = replacersByMethod.get(method);
                listeners = listenersByMethod.get(method);
            }

            if (interceptor != null) {
                return interceptor.replaceCall(method, object, defaultValue);
            } else {
                if (listeners == null) {
                    return defaultValue;
                }
                for (MethodInterceptor listener : listeners) {
                    listener.invokeWithResult(method, object, args, defaultValue);
                }
            }
            return defaultValue;
        } finally {
            // The finally ends any trace the tracer started, even when a callback throws.
            if (MethodTracer.current != null) {
                MethodTracer.current.endTrace();
            }
        }
    }

    static boolean isArt() {
        // SDK levels from LOLLIPOP upward are treated as ART.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks run in order and the first match decides. Example: an SDK level above O_MR1 is
     * rejected at once. On M and later, a reflectively named Build.VERSION int field that is
     * nonzero, or cannot be read, rejects the device.
     */
    static boolean isUnsupportedDevice(ConfigContext config) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return reportUnsupported(config, true, t[74]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.class.getField(t[73]).getInt(null) != 0) {
                    return reportUnsupported(config, true, t[69]);
                }
            } catch (Exception e) {
                return reportUnsupported(config, true, t[68]);
            }
        }

        if (h()) {
            // When runsHooks is true this returns false right away, so the manufacturer check
            // below is skipped.
            return reportUnsupported(config, !HookDeviceLists.runsHooks(), t[70]);
        }

        if (Build.MANUFACTURER.toLowerCase().startsWith(t[71])) {
            return reportUnsupported(config, true, t[72]);
        }

        return false;
    }

    /**
     * Returns its flag, so callers can use the report call as their result.
     */
    private static boolean reportUnsupported(ConfigContext config, boolean shouldReport, String infoMessage) {
        if (shouldReport) {
            config.getErrorReporter().report(ErrorCode.UNSUPPORTED_DEVICE, new ErrorParams(infoMessage));
        }
        return shouldReport;
    }

    public static boolean j() {
        // The model string is lowercased here; j matches the manufacturer by prefix before testing
        // the model substrings.
        String model = Build.MODEL.toLowerCase();

        if (Build.MANUFACTURER.toLowerCase().startsWith(t[104])) {
            if (model.contains(t[102])) { return true; }
            if (model.contains(t[99])) { return true; }
            if (model.contains(t[101])) { return true; }
            if (model.contains(t[103])) { return true; }
            if (model.contains(t[100])) { return true; }
            if (model.contains(t[106])) { return true; }
            if (model.contains(t[105])) { return true; }

            return false;
        }

        return false;
    }

    public static boolean h() {
        if (u() || j()) {
            return true;
        }
        return false;
    }

    public static boolean u() {
        String model = Build.MODEL.toLowerCase();

        // Unlike j, the manufacturer must match exactly, not just by prefix.
        if (Build.MANUFACTURER.toLowerCase().equals(t[85])) {
            if (model.contains(t[84])) { return true; }
            if (model.contains(t[93])) { return true; }
            if (model.contains(t[80])) { return true; }
            if (model.contains(t[91])) { return true; }
            if (model.contains(t[86])) { return true; }
            if (model.contains(t[94])) { return true; }
            if (model.contains(t[90])) { return true; }
            if (model.contains(t[95])) { return true; }
            if (model.contains(t[98])) { return true; }
            if (model.contains(t[92])) { return true; }
            if (model.contains(t[96])) { return true; }
            if (model.contains(t[83])) { return true; }
            if (model.contains(t[82])) { return true; }
            if (model.contains(t[81])) { return true; }
            if (model.contains(t[89])) { return true; }
            if (model.contains(t[97])) { return true; }
            if (model.contains(t[88])) { return true; }
            if (model.contains(t[87])) { return true; }
        }

        return false;
    }

    static boolean isAndroid6() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isAndroid7() {
        // Covers both N and N_MR1.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns null on any reflective or I/O failure, and callers treat that as a failed load.
     */
    private static Class<?> loadEngineClass(Context context, String jarString, String localJarName) {
        try {
            byte[] jarBytes = EngineJarReader.read(jarString);
            File jarNamePath = new File(context.getCacheDir(), t[5] + localJarName + t[3]);

            // An existing cached jar is reused as is and never rewritten. A new jar is first
            // written to a temp file and then renamed, so the final name appears only after
            // writing finishes.
            if (!jarNamePath.exists()) {
                final File jarTmpPath = File.createTempFile(t[4], t[0], context.getCacheDir());
                final JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarTmpPath));
                jos.putNextEntry(new JarEntry(t[2]));
                jos.write(jarBytes);
                jos.closeEntry();
                jos.close();

                jarTmpPath.renameTo(jarNamePath);
            }

            // The loader is built reflectively from the jar path, the cache directory, null and
            // this class's loader as parent; its one-String method is then called to get the
            // engine class.
            Object classLoader = Class.forName(t[1])
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jarNamePath.getPath(), context.getCacheDir().getAbsolutePath(), null,
                            ApptimizeBootstrap.class.getClassLoader());

            Method m = classLoader.getClass().getMethod(t[6], String.class);

            return (Class<?>) m.invoke(classLoader, t[7]);
        } catch (ClassNotFoundException e) {
            // Ignore
        } catch (InvocationTargetException e) {
            // Ignore
        } catch (InstantiationException e) {
            // Ignore
        } catch (NoSuchMethodException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        }
        return null;
    }

    static String f() {
        return t[154];
    }

}
