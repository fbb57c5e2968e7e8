/*
 * Collects facts about the host app, device and process for the SDK: first run and version change,
 * debug signing, CPU ABI, process names, the foreground activity, and a device-info JSON object.
 * Several answers are computed once and cached in static fields; later calls return the cached
 * value. Version tracking and a persisted value are read and written through PreferenceStore.
 * Logged messages, preference keys and reflection names come from stringTable, which the static
 * initializer builds before any method can run. Work meant for the UI thread goes through
 * runOnMainThread, which uses a main-looper Handler when one exists.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to store Apptimize's state related to the current application.
 */
public class AppEnvironment {
    /**
     * Log tag for every message here; the static block sets it to the simple class name.
     */
    public static final String tag;
    /**
     * Null until checkVersion runs; after that it is true only when no previous version was
     * stored.
     */
    private static Boolean firstRunFlag = null;
    /**
     * Null until checkVersion runs, which sets it together with firstRunFlag.
     */
    private static Boolean versionChanged = null;
    /**
     * Cached result of hasValidSignature, filled once under the class lock by isDebuggable.
     */
    private static Boolean debuggableFlag = null;
    /**
     * Cached ABI string so the Build lookup runs only on the first getCpuAbi call.
     */
    private static String cpuAbi = null;

    /**
     * Keywords that must all appear in a signing certificate's subject for hasValidSignature to
     * succeed; built from stringTable in the static block.
     */
    private static final Set<String> signatureKeywords;

    /**
     * Handler bound to the main looper, or null when Looper.getMainLooper() returns null at class
     * load.
     */
    private static final Handler mainHandler;

    /**
     * The first call computes both cached flags through checkVersion; later calls reuse the stored
     * answer for the process lifetime.
     */
    public static boolean isFirstRun(Context context, ConfigContext configContext) {
        if (firstRunFlag == null) {
            checkVersion(context, configContext);
        }
        return firstRunFlag;
    }

    /**
     * Shares checkVersion with isFirstRun, so calling either method fills both flags.
     */
    public static boolean isVersionChanged(Context context, ConfigContext configContext) {
        if (versionChanged == null) {
            checkVersion(context, configContext);
        }
        return versionChanged;
    }

    /**
     * Uses the application context, which outlives any activity passed in.
     */
    public static String loadPersistedValue(Context context, ConfigContext configContext) {
        context = context.getApplicationContext();
        // The AtomicReference lets the callback store a result that is then read back on the
        // return line.
        final AtomicReference<String> value = new AtomicReference<String>(null);
        value.set(PreferenceStore.getInstance().getString(context, stringTable[5], null));
        if (value.get() == null) {
            // Only runs when the direct read returns null; the returned value is whatever the
            // reference holds after this call.
            PreferenceStore.getInstance().runWithCallback(context, new ReferenceCallback(value));
            // may be missing earlier values if they haven't been written out yet
        }
        return value.get();
    }

    /**
     * Caches two flags and records the current version so the next launch can compare against it.
     */
    private static void checkVersion(Context context, ConfigContext configContext) {
        // Get versionName and versionCode from the application manifest
        firstRunFlag = false;
        versionChanged = false;
        final PackageInfo packageInfo;
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            ApptimizeLog.error(tag, stringTable[13], e);
            return;
        }
        final String versionName = packageInfo.versionName;
        final String versionCode = Integer.toString(packageInfo.versionCode);
        // Name and code are joined by a space, e.g. name "2.1" with code 37 gives "2.1 37", so a
        // change in either counts as a new version.
        final String version = versionName + " " + versionCode;
        // Get the previous stored version
        String previousVersion = PreferenceStore.getInstance().getString(context, stringTable[11], null);
        // Check if this is the first run.
        firstRunFlag = (previousVersion == null);
        // Check if the version name and code is the same,
        if (previousVersion != null && version.equals(previousVersion)) {
        } else {
            // A first run also reaches this branch, since a null previous value never equals the
            // version, so a first run always counts as a version change too.
            versionChanged = true;
            PreferenceStore.getInstance().putString(context, stringTable[12], version);
        }
    }

    public static String getStoredDeviceId(Context context) {
        return PreferenceStore.getInstance().getString(context, stringTable[16], null);
    }

    /**
     * Runs a StringCallback built from the key through PreferenceStore.runWithCallback.
     */
    public static void registerCallback(Context context,
                                 final String key) {
        PreferenceStore.getInstance().runWithCallback(context, new StringCallback(key));
    }

    public static boolean isMainThread() {
        // Compares looper identity; a thread with no looper gets null from myLooper and so never
        // matches.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isActivityFocused(Context context) {
        // Requires both an activity to be found and its window to have focus; any lookup failure
        // counts as unfocused.
        Activity act = getCurrentActivity(context);
        return act != null && act.hasWindowFocus();
    }

    public static Activity getCurrentActivity(Context context) {
        // Direct cases first: the context itself, or the base of a one-level wrapper.
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }

        // Fall back to looking up the activity records through reflection
        try {
            // Reflective fallback: gets an instance from a static no-argument method, then reads a
            // private map of records from it.
            Class reflectedClass = Class.forName(stringTable[35]);
            Method instanceMethod = reflectedClass.getMethod(stringTable[37]);
            Object instance = instanceMethod.invoke(null);
            // Obtain reference to the map of records
            Field recordsField = reflectedClass.getDeclaredField(stringTable[38]);
            recordsField.setAccessible(true);
            Object recordsObj = recordsField.get(instance);
            if (recordsObj == null) {
                return null;
            }
            Map records = (Map)recordsObj;
            // Check each record in the map
            for (Object record : records.values()) {
                Class recordClass = record.getClass();
                Field stateField = recordClass.getDeclaredField(stringTable[33]);
                stateField.setAccessible(true);
                if (!stateField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(stringTable[28]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            ApptimizeLog.errorLocal(tag, stringTable[26], e);
            return null;
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorLocal(tag, stringTable[29], e);
            return null;
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorLocal(tag, stringTable[36], e);
            return null;
        } catch (NoSuchFieldException e) {
            ApptimizeLog.errorLocal(tag, stringTable[27], e);
            return null;
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorLocal(tag, stringTable[34], e);
            return null;
        } catch (ClassCastException e) {
            ApptimizeLog.errorLocal(tag, stringTable[32], e);
            return null;
        } catch (NullPointerException e) {
            ApptimizeLog.errorLocal(tag, stringTable[30], e);
            return null;
        } catch (Exception e) {
            ApptimizeLog.errorLocal(tag, stringTable[31], e);
            return null;
        }
    }

    /**
     * Synchronized so the signature check runs once even when several threads ask at the same
     * time.
     */
    public static synchronized boolean isDebuggable(Context context, ConfigContext configContext) {
        if (debuggableFlag == null) {
            debuggableFlag = hasValidSignature(context, configContext);
        }

        return debuggableFlag;
    }

    /**
     * Returns true for an app flagged debuggable, or for one whose signing certificate carries all
     * the signature keywords; every failure path returns false.
     */
    private static boolean hasValidSignature(Context context, ConfigContext configContext) {
        // If the app is marked as debuggable, treat as debug signature regardless of key.
        ApplicationInfo info = context.getApplicationInfo();
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo pi;
        String packageName;
        try {
            packageName = context.getPackageName();
            // GET_SIGNATURES is needed, otherwise pi.signatures is not filled in.
            pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (NameNotFoundException e) {
            ApptimizeLog.errorForced(tag, stringTable[43], e);
            return false;
        }

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(stringTable[45]);
        } catch (CertificateException ce) {
            ApptimizeLog.errorForced(tag, stringTable[42], ce);
            return false;
        }

        Signature[] signatures = pi.signatures;

        for (Signature signature : signatures) {
            try {

                X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                String dn = certificate.getSubjectX500Principal().getName();

                // Passes when every keyword is among the pieces produced by splitting the subject
                // distinguished name.
                Set<String> subjectKeywords = new HashSet<>(Arrays.asList(dn.split("")));
                if (subjectKeywords.containsAll(signatureKeywords)) {
                    return true;
                }
                // If debuggable, report the certificate of a signature that did not match.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    if (configContext != null) {
                        CertificateInfo certificateInfo = new CertificateInfo(certificate);
                        configContext.getErrorReporter().report(ErrorCode.SIGNATURE, certificateInfo);
                    }
                }
            } catch (CertificateException ce) {
                // A certificate that cannot be parsed is skipped with a warning, and the loop
                // moves on to the next signature.
                ApptimizeLog.warning(tag, stringTable[44], ce);
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions options, String sdkVersion) {
        // An explicit device name from options wins; otherwise it is the model plus the first six
        // characters of sdkVersion, e.g. "1.2.3-beta" gives "1.2.3-", so sdkVersion must be at
        // least six characters long.
        return options.getDeviceName() != null ?
                options.getDeviceName() :
                Build.MODEL + " " + sdkVersion.substring(0, 6);
    }

    // Return a JSON representation of the device info
    public static JSONObject buildDeviceInfo(Context context, boolean deviceFlag) throws JSONException {
        // Fill in device info
        JSONObject deviceInfo = new JSONObject();
        // The first two entries are fixed pairs from stringTable; only the OS release, the flag
        // and the version name vary.
        deviceInfo.put(stringTable[23], stringTable[20]);
        deviceInfo.put(stringTable[19], stringTable[25]);
        deviceInfo.put(stringTable[21], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[24], deviceFlag);
        // Include the version name
        deviceInfo.put(stringTable[22], AppEnvironment.getVersionName(context));

        return deviceInfo;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Before Lollipop (API 21) only the single deprecated CPU_ABI exists; later releases list
        // supported ABIs in order of preference, so index 0 is the preferred one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isMatchingAbi() {
        String abi = getCpuAbi();
        // True only for an ABI with the required prefix that is neither the one excluded value nor
        // an alternate ABI.
        if (!abi.startsWith(stringTable[17])) {
            return false;
        } else {
            return !abi.equals(stringTable[18]) && !isAlternateAbi();
        }
    }

    public static boolean isAlternateAbi() {
        String abi = getCpuAbi();
        // Alternate means an exact match with one value or a prefix match with another.
        return abi.equals(stringTable[41]) || abi.startsWith(stringTable[40]);
    }

    public static boolean hasAbiSuffix() {
        String abi = getCpuAbi();
        return abi.endsWith(stringTable[10]);
    }

    public static boolean isReferenceAbi() {
        String abi = getCpuAbi();
        return abi.equals(stringTable[39]);
    }

    // Returns the process name from the provided context.
    // Requires API 14 or higher
    public static String getProcessName(Context context) {
        String process = "";
        // Below API 14 the result stays the empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            process = getCurrentProcessName(context);
        }
        return process;
    }

    // Check if the current process is the application's main process
    public static boolean isMainProcess(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // The manifest's default process name is compared with the running process's name, so
            // an empty name from getCurrentProcessName gives false.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (NameNotFoundException e) {
            ApptimizeLog.errorForced(tag, stringTable[6]);
        }
        return false;
    }

    public static boolean hasRemoteActivity(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Any activity declared to run outside the app's default process makes the result
            // true.
            for (ActivityInfo activity : packageInfo.activities) {
                if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (NameNotFoundException e) {
            ApptimizeLog.errorForced(tag, stringTable[3]);
            // Assume for safety if we cannot load the Package
            return true;
        }
        return false;
    }

    // Check the currently running process.
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // getRunningAppProcesses may return null, which is handled the same as finding no match: a
        // warning and an empty string.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            ApptimizeLog.warningForced(tag, stringTable[8]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches by pid, since several processes of the same app can be listed.
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        ApptimizeLog.warningForced(tag, stringTable[7]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // Looks up the process declared for the service whose class name matches exactly; a
            // missing entry falls through to the warning.
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(serviceClassName)) {
                        return service.processName;
                    }
                }
            }
        } catch (NameNotFoundException e) {
            ApptimizeLog.errorForced(tag, stringTable[2]);
            return "";
        }
        // The warning wraps the service class name between two fixed table strings.
        ApptimizeLog.warningForced(tag, stringTable[0] + serviceClassName + stringTable[1]);
        return "";
    }

    // Get the app's version name, or a fallback value if an error occurs
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (NameNotFoundException e) {
            ApptimizeLog.error(tag, stringTable[15], e);
        }

        // Fallback version name, returned after the lookup failure has been logged.
        return stringTable[14];
    }

    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        // Capitalizes only the first character, e.g. "xyz" becomes "Xyz"; this assumes a non-empty
        // manufacturer string.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity counts as not enabled.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(Describable task) {
        // The task is wrapped in MainThreadTask whichever path runs it.
        MainThreadTask runnable = new MainThreadTask(task);
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            // With no main-looper handler the task goes to the shared thread pool, so it then runs
            // off the main thread.
            ExecutorHolder.threadPool.submit(runnable);
        }
    }

    public static File getExternalDir() {
        File storageDir = Environment.getExternalStorageDirectory();
        // Names a subdirectory of the external storage root; nothing here creates it on disk.
        storageDir = new File(storageDir, stringTable[4]);
        return storageDir;
    }

    static final String[] stringTable;
    static {
        // Encoded strings, decoded in place with a repeating five-value XOR key
        String[] encoded = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Sized to 49, the same as the encoded array, since indices up to 48 are read elsewhere.
        String[] decoded = new String[49];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                // The key value depends only on a character's position modulo 5, so it restarts
                // for each string.
                switch (position % 5) {
                    case 0: key = 81; break;
                    case 1: key = 16; break;
                    case 2: key = 72; break;
                    case 3: key = 19; break;
                    default: key = 56; break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Each decoded string is interned, so equal table entries share one instance.
            decoded[index] = new String(chars).intern();
        }
        // stringTable must be assigned before signatureKeywords is built, because that set reads
        // entries 46 to 48.
        stringTable = decoded;
        tag = AppEnvironment.class.getSimpleName();
        signatureKeywords = new HashSet<>(
                Arrays.asList(new String[]{stringTable[48], stringTable[47], stringTable[46]}));
        // Checked for null so class loading succeeds even when no main looper is available.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    }

}
