/*
 * Keeps an ordered set of string-keyed maps with no duplicates, persists it through
 * PersistentSettings and shares it over an event dispatcher. The constructor registers a
 * PayloadArrayHandler with the settings, binds an uploader link through a ReflectiveBinder, and
 * then loads the stored data. New maps go through addEntry, which sends only maps not already
 * held, along with the checksum of all entries. flush asks the settings to save, and submit
 * uploads the checksum alone. The methods that read or replace the set lock on the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadStore implements SharedState {
    private final static String[] strings;

    private final static String TAG = PayloadStore.class.getSimpleName();

    /**
     * Insertion order is what toJsonArray, getEntries and the checksum see; loadEntries replaces
     * this set with a whole new one.
     */
    private LinkedHashSet<Map<String,Object>> entries = new LinkedHashSet<Map<String,Object>>();

    private PersistentSettings syncManager;

    private ConfigContext sdkComponents;
    private SharedStateLink uploader;

    public PayloadStore(DatabaseProvider databaseProvider, ConfigContext sdkComponents) {
        syncManager = new PersistentSettings(this, databaseProvider, sdkComponents);
        this.sdkComponents = sdkComponents;

        // Registered before load() runs at the end of the constructor.
        syncManager.registerSetting(PersistentSettings.arraySetting,
            new PayloadArrayHandler(this));

        // If the method lookup fails, the error is logged and a binder without that registration
        // is bound, so uploader is set in both cases.
        try {
            uploader = new ReflectiveBinder(this)
                .registerMethod(strings[2], PayloadStore.class.getDeclaredMethod("", new Class[]{Map.class}))
                .bind(sdkComponents.eventDispatcher());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(TAG, strings[1], e);
            uploader = new ReflectiveBinder(this).bind(sdkComponents.eventDispatcher());
        }

        load();
    }

    synchronized void loadEntries(JSONArray array) throws JSONException {
        // The new set is filled first and swapped in with one assignment, so a JSONException
        // part-way through leaves the current entries untouched.
        LinkedHashSet loaded = new LinkedHashSet();
        int i = 0;
        while (i < array.length()) {
            loaded.add(StringUtils.castKeys(JsonUtils.toMap(array.getJSONObject(i)), String.class));
            i++;
        }
        this.entries = loaded;
    }

    @Override
    public synchronized long getChecksum() {
        // Each serialized entry is fed in insertion order. With no entries nothing is fed, so the
        // result is Adler32's starting value, 1.
        Adler32 adler32 = new Adler32();
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            ArgumentChecks.updateChecksum(adler32, ArgumentChecks.serialize((Map) it.next()));
        }
        return adler32.getValue();
    }

    @Override
    public void flush() {
        // Both flush and submit check the process through the dispatcher before acting.
        this.sdkComponents.eventDispatcher().verifyProcess();
        this.syncManager.saveSoon();
    }

    @Override
    public void submit() {
        this.sdkComponents.eventDispatcher().verifyProcess();
        // Only the checksum of the current entries is uploaded, not the entries themselves.
        this.uploader.upload(getChecksum());
    }

    @Override
    public synchronized void load() {
        this.syncManager.loadAll();
    }

    final synchronized JSONArray toJsonArray() {
        JSONArray jsonArray;
        jsonArray = new JSONArray();
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            // Each call builds a new array, one JSONObject per map, in insertion order.
            jsonArray.put(new JSONObject((Map) it.next()));
        }
        return jsonArray;
    }

    public synchronized void addFromJson(JSONObject json) {
        try {
            // A JSON object that fails to convert is dropped after a warning and an error report,
            // so nothing is added or sent.
            addEntry(JsonUtils.toMap(json));
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, strings[3]);
            this.sdkComponents.getErrorReporter().report(ErrorCode.JSON_PARSE_FAILED);
        }
    }

    private synchronized void addEntry(Map<Object, Object> map) {
        // add returns false for a map equal to one already held, so duplicates are never sent
        // again. The send carries the map as given plus a checksum that already includes it.
        if (this.entries.add(StringUtils.castKeys(map, String.class))) {
            this.uploader.send(strings[0], getChecksum(), map);
        }
    }

    public synchronized List<Map<String,Object>> getEntries() {
        // Callers get a new list and cannot change the set through it, but the maps in it are the
        // same objects.
        return new ArrayList<Map<String,Object>>(this.entries);
    }

    // Reverses the five-value XOR applied to string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // Positions 0, 5 and 10 use mask 105, and position 4 uses 33.
            switch (index % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[4];
        for (int index = 0; index < decoded.length; index++) {
            // All four entries are decoded once at class load, before the constructor reads
            // strings[1] or strings[2].
            decoded[index] = decode("");
        }
        strings = decoded;
    }
}
