/*
 * Keeps a list of registered settings and moves their values between memory and a key-value
 * database. Each registration pairs a JsonParser, which turns stored text back into a value, with
 * a SettingReader, which supplies the key and gets or sets the in-memory value. loadAll reads
 * every key in one session and then hands each text to its setting. saveAll collects values under
 * the shared lock and then writes or removes keys in one editor commit. saveDelayed and saveSoon
 * schedule the timer task built in the constructor, and disable stops loading and saving.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentSettings {
    private final String logTag = PersistentSettings.class.getSimpleName();
    /**
     * Shared parsers for object, array and long settings, created at the end of the static
     * initializer.
     */
    public static JsonParser<JSONObject> objectSetting;
    public static JsonParser<JSONArray> arraySetting;
    public static JsonParser<Long> longSetting;
    private final ScheduledTimer saveScheduler;
    private final DatabaseProvider database;
    private ConfigContext settings;
    /**
     * Registration order is the order in which settings are read and written.
     */
    private List<SettingEntry<?>> registeredSettings = new ArrayList<SettingEntry<?>>();
    /**
     * Once disable sets this, loadAll and saveAll return at once; removeSetting and saveDelayed do
     * not check it.
     */
    private boolean disabled = false;
    /**
     * Held while saveAll reads the in-memory values; its submit is called after a successful
     * commit.
     */
    private final SharedState lock;
    private static final String[] strings;

    public PersistentSettings(SharedState lock, DatabaseProvider database, ConfigContext settings) {
        this.lock = lock;
        this.database = database;
        this.settings = settings;
        // The timer is created once, and every later saveDelayed call reuses it.
        this.saveScheduler = settings.getScheduler().createTimer(new SaveAllTask(this));
    }

    /**
     * No duplicate check is made, so a key registered twice is read and written twice.
     */
    public <T> void registerSetting(JsonParser<T> parser, SettingReader<T> reader) {
        SettingEntry<T> settingEntry = new SettingEntry<T>();
        SettingEntry.setParser(settingEntry, parser);
        SettingEntry.setReader(settingEntry, reader);
        registeredSettings.add(settingEntry);
    }

    public void loadAll() {
        boolean singleItem = ApptimizeSDK.singleItem;
        if (disabled){
            return;
        }
        // Disk access is permitted on this thread while the stored values are read.
        Map<String, String> values = new HashMap<String, String>();
        // allowThreadDiskWrites returns the previous policy, which the outer finally restores even
        // when reading throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();

        try {
            DatabaseSession session = database.getHelper().openSession();
            try {
                for (SettingEntry<?> settingEntry : registeredSettings) {
                    // A key with no stored entry is recorded too, so its setting is later handed
                    // null.
                    String setting = session.get(SettingEntry.getReader(settingEntry).getKey());
                    values.put(SettingEntry.getReader(settingEntry).getKey(), setting);
                    if (singleItem) break;
                }
                // The session is marked successful only when every read completed; close runs
                // either way.
                session.markSuccessful();
            } finally {
                session.close();
            }
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        // Parsing runs after the session is closed and the thread policy is restored.
        for (SettingEntry<?> settingEntry : registeredSettings) {
            applyLoaded(values.get(SettingEntry.getReader(settingEntry).getKey()), settingEntry);
            if (singleItem) break;
        }
    }

    /**
     * Null text sets the value to null. A JSONException or NumberFormatException from parsing is
     * logged with the key, setValue is skipped, and the current value stays.
     */
    private <T> void applyLoaded(String value, SettingEntry<T> settingEntry) {
        try {
            T deserializedValue = null;
            if (value != null) {
                deserializedValue = SettingEntry.getParser(settingEntry).parse(value);
            }

            SettingEntry.getReader(settingEntry).setValue(deserializedValue);
        } catch (JSONException ex) {
            ApptimizeLog.warning(this.logTag, strings[0] + SettingEntry.getReader(settingEntry).getKey(), ex);
        } catch (NumberFormatException ex) {
            ApptimizeLog.warning(this.logTag, strings[1] + SettingEntry.getReader(settingEntry).getKey(), ex);
        }
    }

    /**
     * Nothing is written while disabled or while the config is not enabled.
     */
    final void saveAll() {
        boolean singleItem =  ApptimizeSDK.singleItem;
        try {
            if(disabled){
                return;
            }
            if(!settings.getConfig().isEnabled()){
                return;
            }

            Map<String, String> values = new HashMap<String, String>();

            // Values are read under the lock to give one snapshot; the disk writes below run after
            // the lock is released.
            synchronized (lock) {
                for (SettingEntry<?> settingEntry : registeredSettings) {
                    collect: {
                        // An excluded setting maps to null, which later removes its key from the
                        // database.
                        if (SettingEntry.getReader(settingEntry).isExcluded()) {
                            values.put(SettingEntry.getReader(settingEntry).getKey(), null);
                            if (!singleItem) {
                                break collect;
                            }
                        }
                        try {
                            // A null value also maps to null; any other value is stored as its
                            // toString text.
                            Object value = SettingEntry.getReader(settingEntry).getValue();
                            if (value == null) {
                                values.put(SettingEntry.getReader(settingEntry).getKey(), null);
                                if (singleItem) {
                                    values.put(SettingEntry.getReader(settingEntry).getKey(), value.toString());
                                }
                            } else {
                                values.put(SettingEntry.getReader(settingEntry).getKey(), value.toString());
                            }
                        } catch (JSONException ex) {
                            // After a JSONException the key is left out of the map, so its stored
                            // entry is neither written nor removed.
                            ApptimizeLog.warning(
                                    logTag,
                                    strings[2] +
                                            SettingEntry.getReader(settingEntry).getKey(),
                                    ex);
                            // The failure is also passed to the error reporter under
                            // ErrorCode.PERSISTENCE together with the setting.
                            settings.getErrorReporter().report(ErrorCode.PERSISTENCE, new ErrorCallback(this, settingEntry, ex));
                        }
                    }
                    if (singleItem) break;
                }
            }

            StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();

            try {
                DatabaseEditor editor = database.getHelper().openEditor();
                try {
                    // Non-null texts are written and null texts remove their key, all within one
                    // editor.
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        if (entry.getValue() != null) {
                            editor.put(entry.getKey(), entry.getValue());
                            if (singleItem) {
                                editor.remove(entry.getKey());
                            }
                        } else {
                            editor.remove(entry.getKey());
                        }
                        if (singleItem) break;
                    }
                    // commit precedes lock.submit, so submit is skipped when commit throws; the
                    // editor is closed either way.
                    editor.commit();

                    lock.submit();
                } finally {
                    editor.close();
                }
            } finally {
                StrictMode.setThreadPolicy(originalPolicy);
            }
        } catch (RuntimeException ex) {
            throw ex;
        }

    }

    /**
     * Deletes one stored key directly and leaves the in-memory value as it is; nothing happens
     * when the config is not enabled.
     */
    public void removeSetting(String setting){
        if(settings.getConfig().isEnabled()) {
            StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
            try {
                DatabaseEditor editor = database.getHelper().openEditor();
                try {
                    editor.remove(setting);
                    editor.commit();
                } finally {
                    editor.close();
                }
            } finally {
                StrictMode.setThreadPolicy(originalPolicy);
            }
        }
    }

    /**
     * millis is the delay before the save task runs; nothing is scheduled when the config is not
     * enabled.
     */
    public void saveDelayed(long millis) {
        if(settings.getConfig().isEnabled()) {
            saveScheduler.schedule(millis);
        }
    }

    public void saveSoon() {
        // 2000 ms gives a two-second delay.
        saveDelayed(2000);
    }

    public void disable() {
        this.disabled = true;
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", ""};
        // Each entry is rebuilt by XORing with five keys cycling by position modulo 5; the three
        // parsers are created afterwards.
        String[] buffer = new String[3];
        for (int i = 0; i < buffer.length; i++) {
            char[] data = encoded[i].toCharArray();
            int j = 0;
            while (j < data.length) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 116;
                        break;
                }
                data[j] = (char) (data[j] ^ key);
                j++;
            }
            buffer[i] = new String(data).intern();
        }
        strings = buffer;
        objectSetting = new JsonObjectParser();
        arraySetting = new JsonArrayParser();
        longSetting = new LongParser();
    }
}
