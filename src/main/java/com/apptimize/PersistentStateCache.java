package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should manage cache files persistence.
 */
public class PersistentStateCache {

    /**
     * String constants, stored XOR-encoded and decoded at class load.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Logging tag.
     */
    private static final String TAG = PersistentStateCache.class.getSimpleName();

    /**
     * Current process name or "" if the name could not be retrieved.
     */
    private String processName = "";

    /**
     * Application context object.
     */
    private final Context appContext;

    /**
     * The config response loaded from the cache.
     */
    ConfigResponse cachedResponse = null;

    /**
     * True if the application is debuggable.
     */
    private final boolean debuggable;

    /**
     * The remote config response loaded from the cache.
     */
    ConfigResponse freshResponse = null;

    /**
     * True if the current device id is in the stored blocked id set.
     */
    private final boolean blocked;

    /**
     * A cached value for the reason for disabling.
     */
    private String cachedValue = null;

    /**
     * True if this object is enabled. Read and written under the object's lock.  Assume false if it has not been set.
     */
    private boolean enabled = false;

    /**
     * Caches the checking if the current device id is in the enabled list.
     */
    private boolean listed = false;

    /**
     * The file containing the cached reason for disabling.
     */
    private final File cacheFile;

    /**
     * Creates a new instance.
     *
     * @param context   Required to determine the directory to store the cache files.
     * @param configContext  Used to load the cached config responses.
     * @param enforceAndroid19  If false and not debuggable, no state is tracked; if true the process name is looked up.
     * @param debuggable  True if the application is debuggable.
     */
    public PersistentStateCache(Context context, ConfigContext configContext, boolean enforceAndroid19, boolean debuggable) {
        // The application context is used to access preferences.
        appContext = context.getApplicationContext();

        this.debuggable = debuggable;

        // Nothing is tracked when neither debuggable nor enforcing.
        if (!debuggable && !enforceAndroid19) {
            cacheFile = null;
            blocked = false;
            cachedValue = null;
            listed = false;
            enabled = true;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            blocked = false;
            cachedValue = null;
            listed = false;
            enabled = true;
            Apptimize.notifyUnsupported(STRINGS[17]);
            return;
        }

        // The process name is used to namespace the cache file and keys.
        if (enforceAndroid19) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[27]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignore exceptions.
            }
        }

        // Load the cached and the remote config responses.
        cachedResponse = CacheFiles.loadResponse(context, configContext, buildResponseKey());
        if (cachedResponse != null) {
            ApptimizeLog.debugLocal(TAG, STRINGS[22] + cachedResponse.getTimestamp().getTime() + " " + cachedResponse.getTimestamp() + STRINGS[21] + cachedResponse.getBody());
        }

        freshResponse = CacheFiles.loadRemoteResponse(context, configContext, buildRemoteKey());
        if (freshResponse != null) {
            ApptimizeLog.debugLocal(TAG, STRINGS[24] + freshResponse.getTimestamp().getTime() + " " + freshResponse.getTimestamp());
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The cache file name is per process.
            cacheFile = new File(context.getCacheDir(), buildCacheFileName());

            cachedValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // A reason left in the cache file blocks this device; the file is then removed.
        if (cachedValue != null) {
            recordCurrentDevice();
            cacheFile.delete();
        }

        if (cachedResponse != null && cachedResponse.getBody() != null && cachedResponse.getBody().length() > 0) {
            String subStrings[] = cachedResponse.getBody().split("");
            if (subStrings.length > 0 && subStrings[0].equals(STRINGS[19])) {
                cachedValue = STRINGS[20];
                recordCurrentDevice();
            }
        }

        if (cachedValue == null && (cachedResponse != null && freshResponse != null) && cachedResponse.getTimestamp().getTime() < freshResponse.getTimestamp().getTime() + 1000 * 60 ) {
            cachedValue = STRINGS[18];
            recordCurrentDevice();
        }

        Set<String> blockedDevices = loadIdSet(STRINGS[28]);
        blocked = blockedDevices.contains(JsonMapConverter.getDeviceId());
        ApptimizeLog.debugLocal(TAG, STRINGS[26] + blocked + STRINGS[23] + blockedDevices);

        Set<String> enableListDevices = loadIdSet(STRINGS[25]);
        listed = enableListDevices.contains(JsonMapConverter.getDeviceId());
        enabled = listed;
    }

    /**
     * Returns the reason for disabling which is cached in a file.
     *
     * @return  The message previously set by calling writeCacheFile.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner fileScanner = null;

        try {
            try {
                fileScanner = new Scanner(cacheFile, STRINGS[5]);

                return fileScanner.useDelimiter(STRINGS[6]).next();
            } catch (Exception cause) {
                ApptimizeLog.debugLocal(TAG, STRINGS[4] + cause);
            }
        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }

        return null;
    }

    /**
     * Adds the current device id to the stored blocked id set.
     */
    private void recordCurrentDevice() {
        // Add the current device ID to the disabled set.
        final String deviceId = JsonMapConverter.getDeviceId();
        ApptimizeLog.warningForced(TAG, STRINGS[37] + cachedValue);
        Set<String> blockedDeviceIds = loadIdSet(STRINGS[39]);
        blockedDeviceIds.add(deviceId);
        saveIdSet(STRINGS[38], new JSONArray(blockedDeviceIds).toString());
    }

    public void applyServerConfig(JSONObject json) {
        Set<String> enabledList = parseIdArray(json, STRINGS[8]);

        try {
            Set<String> disableList = parseIdArray(json, STRINGS[9]);

            saveIdSet(STRINGS[7], new JSONArray(disableList).toString());
        } finally {
            boolean justEnabled = false;
            if (enabledList.contains(JsonMapConverter.getDeviceId())) {
                synchronized (this) {
                    if (! enabled) {
                        justEnabled = true;
                    }
                    enabled = true;
                    listed = true;
                }

                if (justEnabled) {
                    Apptimize.onEnabledByServer();
                }
            }
        }
    }

    //#########################################################################
    //### Internal helper methods

    /**
     * Decodes each of the given strings.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        return decoded;
    }

    /**
     * XORs each character with a key chosen by its position.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the name of the cache file for the current process.
     */
    private String buildCacheFileName() {
        if (processName.equals("")) {
            return STRINGS[30] + JsonMapConverter.getDeviceId();
        }
        return STRINGS[29] + processName + "" + JsonMapConverter.getDeviceId();
    }

    /**
     * Returns the key for the cached config response of the current process.
     */
    private String buildResponseKey() {
        return processName.equals("") ? STRINGS[15] : STRINGS[16] + processName;
    }

    /**
     * Returns the key for the cached remote response of the current process.
     */
    private String buildRemoteKey() {
        return processName.equals("") ? STRINGS[32] : STRINGS[31] + processName;
    }

    //#########################################################################
    //### Public methods

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getCacheFilePath(Context context)  {
        return CacheFiles.getFileInDir(context, buildResponseKey()).getAbsolutePath();
    }

    public String getCacheDirPath(Context context)  {
        File dir;
        if (Overrides.useExternalStorage) {
            dir = new File(AppEnvironment.getExternalDir(), getCacheDirName());
        } else {
            dir = CacheFiles.getFileInDir(context, getCacheDirName());
        }
        return dir.getAbsolutePath();
    }

    private String getCacheDirName(){
        return STRINGS[0];
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // returns true if log was handled, false if log should use default behaviour
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (isEnabled()) {
            String prefix;
            if (listed) {
                prefix = STRINGS[14] + JsonMapConverter.getDeviceId() + STRINGS[13];
            } else if (debuggable) {
                prefix = STRINGS[12];
            } else {
                prefix = STRINGS[11];
            }
            message = prefix + message;
            switch (level) {
                case DEBUG:
                    ApptimizeLog.debugForcedLocal(tag, message);
                    break;
                case INFO:
                    ApptimizeLog.infoForcedLocal(tag, message);
                    break;
                case WARNING:
                    ApptimizeLog.warningForcedLocal(tag, message);
                    break;
                case ERROR:
                    ApptimizeLog.errorForcedLocal(tag, message);
                    break;
                case VERBOSE:
                    ApptimizeLog.verboseForcedLocal(tag, message);
                    break;
                default:
                    break;
            }
            return true;
        }

        return false;
    }

    public synchronized boolean writeCacheFile(String content) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream stream = null;
        boolean wroteFile = false;

        try {
            stream = new FileOutputStream(cacheFile);

            byte[] bytes = content.getBytes(STRINGS[33]);

            stream.write(bytes, 0, bytes.length);

            stream.flush();

            wroteFile = true;
        } catch (IOException cause) {
            // Failed to write the data to disk.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // A failed close counts as a failed write.
                    wroteFile = false;
                }
            }

            StrictMode.setThreadPolicy(oldPolicy);
        }

        return wroteFile;
    }

    /**
     * Deletes the cache file.
     */
    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Returns true if the device is neither blocked nor enabled.
     */
    public synchronized boolean isActive() {
        return !blocked && !enabled;
    }

    private synchronized Set<String> loadIdSet(String key) {
        Set<String> ids = new HashSet<String>();
        String value = PreferenceStore.getInstance().getString(appContext, key, null);
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                for(int i = 0; i != array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                ApptimizeLog.error(TAG, STRINGS[10], e);
            }
        }
        return ids;
    }

    private synchronized void saveIdSet(String key, String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    static private Set<String> parseIdArray(JSONObject json, String key) {
        Set<String> devices = new HashSet<String>();
        final JSONArray array = json.optJSONArray(key);
        if (null != array) {
            for(int i = 0; i != array.length(); i++) {
                try {
                    devices.add(array.getString(i));
                } catch (JSONException e) {
                    ApptimizeLog.error(TAG, STRINGS[34], e);
                }
            }
        }

        return devices;
    }

    public void reportPending(ConfigContext configContext) {
        if (cachedResponse != null) {
            Map<String, String> map = new HashMap<String, String>();
            if (cachedResponse.getBody() != null && cachedResponse.getBody().length() > 0) {
                map.put(STRINGS[35], cachedResponse.getBody());
            }
            configContext.getErrorReporter().report(ErrorCode.UNPROCESSED_CONFIG, map);

            cachedResponse = null;
        }

        if (cachedValue != null && cachedValue.length() != 0) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(STRINGS[36], cachedValue);
            configContext.getErrorReporter().report(ErrorCode.DEVICE_BLOCKED, map);
        } else if (blocked) {
            configContext.getErrorReporter().report(ErrorCode.DEVICE_BLOCKED);
        }
    }

    public static void deleteStaleFiles(Context context, ConfigContext configContext) {
        File cacheDir = CacheFiles.getCacheDir(context);
        File[] files = cacheDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file: files) {
                if (file.getName().startsWith(STRINGS[2])
                        || file.getName().startsWith(STRINGS[3])
                        || file.getName().startsWith(STRINGS[1])) {
                    CacheFiles.loadResponse(context, configContext, file.getName());
                }
            }
        }
    }

}
