package com.apptimize;

/**
 * A setting registered with PersistentSettings: the parser of its stored text and its reader.
 */
final class SettingEntry<T> {
    /**
     * Both fields start null until set; the static accessors are the only way in.
     */
    private JsonParser<T> parser;
    private SettingReader<T> reader;

    static <T> JsonParser<T> getParser(SettingEntry<T> entry) {
        return entry.parser;
    }

    static <T> void setParser(SettingEntry<T> entry, JsonParser<T> parser) {
        entry.parser = parser;
    }

    static <T> SettingReader<T> getReader(SettingEntry<T> entry) {
        return entry.reader;
    }

    static <T> void setReader(SettingEntry<T> entry, SettingReader<T> reader) {
        entry.reader = reader;
    }
}
