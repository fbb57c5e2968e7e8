package com.apptimize;

/**
 * Base64 encoding of 3-byte groups into 4 characters and back, for Base64OutputStream.
 * Option bit 16 selects the URL- and file-safe alphabet instead of the standard one.
 */
final class Base64Codec {
    /**
     * A bit flag: this class ignores all other option bits.
     */
    static final int URL_SAFE = 16;

    /** Marks a byte that is not part of the alphabet. */
    static final byte INVALID = -9;
    /** Marks white space, which a decoder skips. */
    static final byte WHITE_SPACE = -5;
    /** Marks the padding sign. */
    static final byte PADDING = -1;

    private static final byte EQUALS_SIGN = (byte) '=';

    private static final byte[] STANDARD_ALPHABET = alphabet('+', '/');
    private static final byte[] URL_SAFE_ALPHABET = alphabet('-', '_');
    private static final byte[] STANDARD_DECODE_TABLE = decodeTable(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODE_TABLE = decodeTable(URL_SAFE_ALPHABET);

    private Base64Codec() {
    }

    private static byte[] alphabet(char c62, char c63) {
        byte[] result = new byte[64];
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            result[i++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            result[i++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            result[i++] = (byte) c;
        }
        result[i++] = (byte) c62;
        result[i] = (byte) c63;
        return result;
    }

    private static byte[] decodeTable(byte[] alphabet) {
        // 128 entries cover 7-bit input; the decoder masks each byte with 0x7F before the lookup.
        byte[] table = new byte[128];
        // Every entry starts as INVALID. Only white space, '=' and the 64 alphabet characters get
        // other values.
        java.util.Arrays.fill(table, INVALID);
        table['\t'] = WHITE_SPACE;
        table['\n'] = WHITE_SPACE;
        table['\f'] = WHITE_SPACE;
        table['\r'] = WHITE_SPACE;
        table[' '] = WHITE_SPACE;
        table[EQUALS_SIGN] = PADDING;
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        return table;
    }

    private static byte[] getAlphabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
    }

    /** The table from a 7-bit character to its 6-bit value, or to INVALID, WHITE_SPACE or PADDING. */
    static byte[] createDecodeTable(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_DECODE_TABLE : STANDARD_DECODE_TABLE;
    }

    /**
     * Encodes the first numSigBytes (1 to 3) bytes of threeBytes into the four bytes of b4, padding with '='.
     *
     * @return b4
     */
    static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        byte[] alphabet = getAlphabet(options);
        // Missing bytes count as zero. For example, the single byte 0x4D gives 0x4D0000, which
        // encodes as TQ==.
        int inBuff = (numSigBytes > 0 ? (threeBytes[0] & 0xFF) << 16 : 0)
                | (numSigBytes > 1 ? (threeBytes[1] & 0xFF) << 8 : 0)
                | (numSigBytes > 2 ? (threeBytes[2] & 0xFF) : 0);
        b4[0] = alphabet[(inBuff >>> 18) & 0x3F];
        b4[1] = alphabet[(inBuff >>> 12) & 0x3F];
        // One significant byte gives two characters plus two '='; two bytes give three characters
        // plus one '='.
        b4[2] = numSigBytes > 1 ? alphabet[(inBuff >>> 6) & 0x3F] : EQUALS_SIGN;
        b4[3] = numSigBytes > 2 ? alphabet[inBuff & 0x3F] : EQUALS_SIGN;
        return b4;
    }

    /**
     * Decodes the four characters at source[srcOffset] into destination[destOffset...].
     *
     * @return the number of bytes written: 1, 2 or 3, by the padding found
     */
    static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        // Must use the same option bits as the encoder; otherwise '-' and '_' decode as INVALID.
        byte[] table = createDecodeTable(options);
        int outBuff = ((table[source[srcOffset] & 0x7F] & 0xFF) << 18)
                | ((table[source[srcOffset + 1] & 0x7F] & 0xFF) << 12);
        // Padding is checked on the raw byte, so an '=' in third position ends the group after one
        // byte.
        if (source[srcOffset + 2] == EQUALS_SIGN) {
            destination[destOffset] = (byte) (outBuff >>> 16);
            return 1;
        }
        outBuff |= (table[source[srcOffset + 2] & 0x7F] & 0xFF) << 6;
        if (source[srcOffset + 3] == EQUALS_SIGN) {
            destination[destOffset] = (byte) (outBuff >>> 16);
            destination[destOffset + 1] = (byte) (outBuff >>> 8);
            return 2;
        }
        // For example, TWFu gives 19<<18 | 22<<12 | 5<<6 | 46, which is the bytes 0x4D 0x61 0x6E.
        outBuff |= table[source[srcOffset + 3] & 0x7F] & 0xFF;
        destination[destOffset] = (byte) (outBuff >>> 16);
        destination[destOffset + 1] = (byte) (outBuff >>> 8);
        destination[destOffset + 2] = (byte) outBuff;
        return 3;
    }
}
