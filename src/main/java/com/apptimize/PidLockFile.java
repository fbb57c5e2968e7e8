/*
 * Takes an exclusive cross-process file lock by opening the file, locking its channel and writing
 * the current process id into it. The stream stays open between lock and unlock, because closing
 * it releases the lock. unlock closes the stream and clears it, so an unlock with no open stream
 * only logs a warning.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PidLockFile extends ProcessLock {
    private File file;
    private FileOutputStream stream;
    private static final String warningMessage;

    static {
        // Decodes the obfuscated string constant.
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys chosen by its index modulo 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        warningMessage = new String(chars).intern();
    }

    public PidLockFile(File file) {
        this.file = file;
    }

    @Override
    public void lock() {
        try {
            // Opening a FileOutputStream truncates the file, so any earlier pid is overwritten.
            this.stream = new FileOutputStream(this.file);
            try {
                // FileChannel.lock blocks until no other process holds a lock on the file.
                this.stream.getChannel().lock();
            } catch (Throwable th) {
                // On failure, the stream is closed so the handle is not kept, then the original
                // throwable is rethrown.
                this.stream.close();
                throw th;
            }
            OutputStreamWriter writer = new OutputStreamWriter(this.stream);
            // The pid is written as decimal text in the platform default charset.
            writer.write(String.valueOf(android.os.Process.myPid()));
            // Flush without closing so the stream and its lock stay open
            writer.flush();
        } catch (Throwable th) {
            // Lets checked exceptions such as IOException leave lock() unwrapped and undeclared.
            throw rethrow(th);
        }
    }

    @Override
    public void unlock() throws IOException {
        if (this.stream == null) {
            ApptimizeLog.error(TAG, warningMessage);
            return;
        }
        // Closing the stream also releases the channel lock.
        this.stream.close();
        this.stream = null;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
