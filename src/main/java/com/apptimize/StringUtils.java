package com.apptimize;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static string and map helpers.
 */
final class StringUtils {
    private StringUtils() {
    }

    /** Identifiers imported from an earlier store at bootstrap. */
    private static final Map<String, String> importedIdentifiers = new HashMap<String, String>();

    /** Keeps the identifiers read from an earlier store; a later import of the same name wins. */
    static synchronized void importIdentifiers(Map<String, String> identifiers) {
        importedIdentifiers.putAll(identifiers);
    }

    /** Whether two strings are equal, null equal to null. */
    static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The platform's version and device model, for the User-Agent of requests. */
    static String versionInfo() {
        // Gives "<release>; <model>", the two Build fields joined by a semicolon and a space.
        return Build.VERSION.RELEASE + "; " + Build.MODEL;
    }

    /** A new random unique id. */
    static String newId() {
        // A random version-4 UUID in the usual 36-character form with hyphens; each call gives a
        // new one.
        return UUID.randomUUID().toString();
    }

    /** Copies a map, casting each key to the given type. */
    static <K, V> Map<K, V> castKeys(Map<?, V> map, Class<K> keyType) {
        Map<K, V> result = new HashMap<K, V>();
        for (Map.Entry<?, V> entry : map.entrySet()) {
            // A key of another type throws ClassCastException and the copy is lost; a null key
            // passes through, since cast(null) is null.
            result.put(keyType.cast(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /** Copies a map, casting each value to the given type. */
    static <K, V> Map<K, V> castValues(Map<K, ?> map, Class<V> valueType) {
        Map<K, V> result = new HashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            // A value of another type throws ClassCastException; null values are kept as null.
            result.put(entry.getKey(), valueType.cast(entry.getValue()));
        }
        return result;
    }

    /** How many of the given values are not null. */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The whole content of a text file, or null if it cannot be read. */
    static String readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are collected first and decoded once at the end, so a multibyte UTF-8
            // character split across two 4096-byte reads still decodes whole.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
