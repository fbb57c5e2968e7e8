/*
 * Wraps an output stream so that bytes written to it are Base64-encoded or decoded on the way
 * through, chosen by bit 1 of the options. Encoding gathers raw bytes in groups of three and
 * writes the four characters that Base64Codec.encode3to4 returns for each group. Decoding gathers
 * four significant characters and writes as many bytes as Base64Codec.decode4to3 reports. The
 * pending group lives in buffer and bufferPos, which write, flushBuffer and close share, so a
 * partial group stays unwritten until flushBuffer or close runs.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    /**
     * Message texts for the IOExceptions thrown below, filled in by the static initializer.
     */
    private static final String[] strings;
    /**
     * Lookup indexed by the low seven bits of an input byte: entries above Base64Codec.WHITE_SPACE
     * count as Base64 characters, and entries equal to it are skipped.
     */
    private byte[] decodeTable;
    private int bufferPos;
    private int bufferSize;
    /**
     * Holds the current partial group; bufferPos is the count of bytes already in it.
     */
    private byte[] buffer;
    /**
     * Scratch output for the codec: decode4to3 fills it and only the length it returns is written
     * out.
     */
    private byte[] decodeBuffer;
    /**
     * When set, a line feed follows every 76 output characters in encode mode.
     */
    private boolean breakLines;
    private int lineLength;
    private int options;
    private boolean encoding;
    /**
     * When true, both write methods hand bytes to the wrapped stream unchanged and skip the codec.
     */
    private boolean passThrough;

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean singlePass = CodecState.singlePass;
        // Bit 8 of options turns on line breaking, and bit 1 selects encoding; without bit 1 the
        // stream decodes.
        this.breakLines = (options & 8) != 0;
        this.encoding = (options & 1) != 0;
        // A group is three raw bytes when encoding and four Base64 characters when decoding.
        this.bufferSize = this.encoding ? 3 : 4;
        this.buffer = new byte[this.bufferSize];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.decodeBuffer = new byte[4];
        this.options = options;
        this.decodeTable = Base64Codec.createDecodeTable(options);
        if (FlowState.toggled) {
            CodecState.singlePass = !singlePass;
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(int b) throws IOException {
        boolean singlePass = CodecState.singlePass;
        if (this.passThrough) {
            this.out.write(b);
            return;
        }
        // Encode path: the byte is stored, and only the third byte of a group triggers output. For
        // example, writing 'M', 'a', 'n' emits one four-character group and raises lineLength by
        // 4.
        if (this.encoding) {
            byte[] bArr = this.buffer;
            int i = this.bufferPos;
            this.bufferPos = i + 1;
            bArr[i] = (byte) b;
            if (this.bufferPos < this.bufferSize) {
                return;
            }
            this.out.write(Base64Codec.encode3to4(this.decodeBuffer, this.buffer, this.bufferSize, this.options));
            this.lineLength += 4;
            // 76 characters is 19 groups of 4, so with breakLines a line feed (byte 10) follows
            // every 19th group and the counter restarts.
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write(10);
                this.lineLength = 0;
            }
            this.bufferPos = 0;
            if (!singlePass) {
                return;
            }
        }
        // Masking with 127 keeps the index in 0–127 for any byte. Significant characters are
        // buffered, and once four are held, decode4to3 writes into decodeBuffer and returns how
        // many of its bytes are valid output.
        if (this.decodeTable[b & Byte.MAX_VALUE] > Base64Codec.WHITE_SPACE) {
            byte[] bArr2 = this.buffer;
            int i2 = this.bufferPos;
            this.bufferPos = i2 + 1;
            bArr2[i2] = (byte) b;
            if (this.bufferPos < this.bufferSize) {
                return;
            }
            this.out.write(this.decodeBuffer, 0, Base64Codec.decode4to3(this.buffer, 0, this.decodeBuffer, 0, this.options));
            this.bufferPos = 0;
            if (!singlePass) {
                return;
            }
        }
        // Whitespace characters are dropped without output; any other character that is not Base64
        // makes the write fail.
        if (this.decodeTable[b & Byte.MAX_VALUE] != Base64Codec.WHITE_SPACE) {
            throw new IOException(strings[0]);
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(byte[] theBytes, int off, int len) throws IOException {
        boolean singlePass = CodecState.singlePass;
        if (this.passThrough) {
            this.out.write(theBytes, off, len);
            return;
        }
        // Each byte goes through write(int), so grouping, line breaking and character checks apply
        // to array writes as well.
        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (singlePass) {
                break;
            }
        }
    }

    /**
     * Does nothing when no bytes are pending. When encoding, a short final group of 1 or 2 bytes
     * is encoded with bufferPos as its length. When decoding, pending characters mean the input
     * ended mid-group and cause an IOException.
     */
    public void flushBuffer() throws IOException {
        if (this.bufferPos > 0) {
            if (this.encoding) {
                this.out.write(Base64Codec.encode3to4(this.decodeBuffer, this.buffer, this.bufferPos, this.options));
                this.bufferPos = 0;
                if (!CodecState.singlePass) {
                    return;
                }
            }
            throw new IOException(strings[1]);
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        // Flushing comes before closing the wrapped stream so the last group reaches it;
        // afterwards buffer and out are cleared and this stream can no longer be written.
        flushBuffer();
        super.close();
        this.buffer = null;
        this.out = null;
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", ""};
        // Each entry is rebuilt by XORing every character with one of five keys chosen by its
        // position modulo 5, then interned.
        String[] buffer = new String[2];
        for (int i = 0; i < buffer.length; i++) {
            char[] data = encoded[i].toCharArray();
            int j = 0;
            while (j < data.length) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 69;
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
