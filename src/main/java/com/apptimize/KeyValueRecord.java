/*
 * A BaseRecord carrying a name and a value read from two string fields of a JSON object, and able
 * to write them back out. fillJson adds both fields after the base fields, and appendTo adds the
 * record's JSON to an array held in a parent object. equals and toString use the name and value.
 * JSON keys and text pieces come from a string table built in the static initializer.
 */
package com.apptimize;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueRecord extends BaseRecord {
    private String name;
    private String value;
    private static final String[] strings;

    /**
     * The base class reads the same object first. With a null record, name and value stay null;
     * getString throws JSONException when a key is absent.
     */
    public KeyValueRecord(JSONObject record) throws JSONException {
        super(record);
        if (record != null) {
            this.name = record.getString(strings[0]);
            this.value = record.getString(strings[1]);
        }
    }

    @Override // com.apptimize.BaseRecord
    public String getName() {
        return this.name;
    }

    @Override // com.apptimize.BaseRecord
    public String getValue() {
        return this.value;
    }

    @Override // com.apptimize.ConfigEntry
    public void fillJson(JSONObject o) throws JSONException {
        // Base fields are written first, then name and value are added.
        super.fillJson(o);
        o.put(strings[5], this.name);
        o.put(strings[6], this.value);
    }

    @Override // com.apptimize.ConfigEntry
    public void appendTo(JSONObject o) throws JSONException {
        JSONArray values;
        if (o.has(strings[4])) {
            values = o.getJSONArray(strings[3]);
            if (!RecordFlags.rebuildArray) {
                values.put(toJson());
                return;
            }
        }
        values = new JSONArray();
        o.put(strings[2], values);
        values.put(toJson());
    }

    @Override
    public boolean equals(Object other) {
        // Compares only name and value, with two nulls counting as equal; state held by the base
        // class does not take part.
        if (!(other instanceof KeyValueRecord)) {
            return false;
        }
        KeyValueRecord kv = (KeyValueRecord) other;
        return Objects.equals(this.name, kv.name) && Objects.equals(this.value, kv.value);
    }

    @Override
    public String toString() {
        // A null name or value is shown as a placeholder text from the table.
        return super.toString() + strings[10] + (this.name == null ? strings[9] : this.name) + strings[7] + (this.value == null ? strings[8] : this.value);
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] buffer = new String[11];
        // Each entry is XORed character by character with five keys cycling by position modulo 5,
        // then interned.
        for (int i = 0; i < buffer.length; i++) {
            char[] data = encoded[i].toCharArray();
            int j = 0;
            while (j < data.length) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 26;
                        break;
                    default:
                        key = 23;
                        break;
                }
                data[j] = (char) (data[j] ^ key);
                j++;
            }
            buffer[i] = new String(data).intern();
        }
        strings = buffer;
    }
}
