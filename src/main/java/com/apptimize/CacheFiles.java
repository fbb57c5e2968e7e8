package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The SDK's cache files: where they live, and reading the config responses left in them.
 */
final class CacheFiles {
    private static final String TAG = CacheFiles.class.getSimpleName();

    private CacheFiles() {
    }

    static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    static File getFileInDir(Context context, String name) {
        return new File(getCacheDir(context), name);
    }

    /** Reads the response left under the key and deletes its file, so it is reported once; null if none. */
    static ConfigResponse loadResponse(Context context, ConfigContext configContext, String key) {
        File file = getFileInDir(context, key);
        ConfigResponse response = read(file);
        // The file is deleted only after a successful read, so a file that failed to read is tried
        // again next time.
        if (response != null) {
            deleteFile(file);
        }
        return response;
    }

    /** Reads the last remote response stored under the key, leaving it in place; null if none. */
    static ConfigResponse loadRemoteResponse(Context context, ConfigContext configContext, String key) {
        return read(getFileInDir(context, key));
    }

    private static ConfigResponse read(File file) {
        // Disk reads are allowed here even on a thread whose policy forbids them. The old policy
        // is restored in the outer finally on every path.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // A missing path, or a directory, counts as no response.
            if (!file.isFile()) {
                return null;
            }
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The whole file is read into memory, with no size limit.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The file's modification time becomes the response date, and the bytes are
                // decoded as UTF-8.
                return new ConfigResponse(new Date(file.lastModified()), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // The stream is closed even when reading throws. A close failure is handled as a
                // read failure.
                in.close();
            }
        } catch (IOException e) {
            ApptimizeLog.debugLocal(TAG, e.toString());
            return null;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private static void deleteFile(File file) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The result is ignored. A file that is not deleted is read and reported again.
            file.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
