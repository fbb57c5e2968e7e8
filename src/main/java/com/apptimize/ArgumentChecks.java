package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONObject;

/**
 * Static helpers for values passed around the SDK: serialisation to bytes and checksums.
 */
final class ArgumentChecks {
    private ArgumentChecks() {
    }

    /** The JSON text of a value (a Map becomes a JSON object) as UTF-8 bytes. */
    static byte[] serialize(Object value) {
        // Only a Map is converted. Other values go through String.valueOf, so null becomes the
        // text null.
        Object json = value instanceof Map ? new JSONObject((Map<?, ?>) value) : value;
        return String.valueOf(json).getBytes(StandardCharsets.UTF_8);
    }

    /** The text as UTF-8 bytes; fails on text that is not valid UTF-16 (unpaired surrogates). */
    static byte[] toBytes(String text) throws IOException {
        // A fresh encoder reports malformed input instead of replacing it, unlike String.getBytes,
        // so an unpaired surrogate throws.
        ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text));
        // Copies only the remaining bytes, because the buffer's backing array may be larger.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** The UTF-8 bytes as text; fails on bytes that are not valid UTF-8. */
    static String fromBytes(byte[] bytes) throws IOException {
        // As strict as toBytes: a malformed byte sequence throws CharacterCodingException instead
        // of decoding to a replacement character.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    }

    /** Reads the stream to its end. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** A string argument as the SDK keeps it: without leading and trailing whitespace. */
    static String checkString(String value) {
        // A null value throws NullPointerException.
        return value.trim();
    }

    /** Adds the bytes to the running checksum. */
    static void updateChecksum(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /** Checks that each argument of a call sent to another process can travel in a Bundle (null or Serializable). */
    static void checkArguments(Object[] args) {
        for (Object arg : args) {
            // Null passes. Any other argument must itself be Serializable; the objects it refers
            // to are not checked.
            if (arg != null && !(arg instanceof java.io.Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }

    /** Adler32 checksum of a value's serialised form. */
    static long checkTimestamp(Object value) {
        // Equal serialised forms always give the same value.
        Adler32 checksum = new Adler32();
        updateChecksum(checksum, serialize(value));
        return checksum.getValue();
    }
}
