/*
 * Fetches the images that config entries name, keeps each as a file in a cache directory and as a
 * decoded Bitmap in memory, and maps drawables to URIs both ways for ImageSource. load works in
 * numbered batches: it registers the batch's tasks and a count of missing images, then queues one
 * LoadBatchTask per missing URI. Each loadBatch hands its result to bitmapCallback, and deliver
 * counts the batch down and queues RunBatchTask at its last image. bitmaps and remainingImages are
 * guarded by this object's lock, and the drawable maps are reached only through synchronized
 * methods.
 */
package com.apptimize;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;

/**
 * Loads the images that visual edits use and keeps them as files in its own cache directory.
 */
class ImageLoader implements DrawableCallback {
    /** Name of the image cache directory inside the app's cache directory. */
    private static final String CACHE_DIR_NAME = "images";

    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final Set<String> IMAGE_BINDINGS = new BlockedKeySet();

    final Context storage;
    /** Tasks waiting for a batch of images, by batch number. */
    final Map<Integer, List<Describable>> pendingBatches = Collections.synchronizedMap(new HashMap<Integer, List<Describable>>());
    /**
     * Images still awaited per batch number, read and written only under this object's lock; an
     * entry is removed when its last image is delivered.
     */
    private final Map<Integer, Integer> remainingImages = new HashMap<Integer, Integer>();
    /**
     * Decoded images by URI; load drops those the new groups no longer name, and a failed load
     * leaves no entry.
     */
    private final Map<URI, Bitmap> bitmaps = new HashMap<URI, Bitmap>();
    private final Map<URI, Drawable> recordedDrawables = new HashMap<URI, Drawable>();
    private final Map<Drawable, URI> drawableUris = new WeakHashMap<Drawable, URI>();
    private final TaskExecutor executor = new TaskExecutor(ExecutorHolder.threadPool);
    private final BitmapCallback bitmapCallback = new BitmapCallback(this, null);
    private final UriRecorder uriTracker;
    private SessionTracker sessionTracker;
    /**
     * Last batch number handed out; it is incremented under the lock, so the first batch is 1.
     */
    private int batchCounter;

    ImageLoader(Context storage) {
        this.storage = storage;
        this.uriTracker = new UriRecorder(this);
    }

    /** Whether a binding of that name may carry an image. */
    static boolean supportsBinding(String name) {
        return IMAGE_BINDINGS.contains(name);
    }

    void setSessionTracker(SessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    @Override
    public Resources getResources() {
        return storage.getResources();
    }

    /**
     * Loads the images that the image entries of the groups name, then runs the task on a worker
     * thread; cached image files that the groups no longer need are deleted.
     */
    void load(List<ConfigGroup> groups, Describable task) {
        // A set holds no duplicates, so each image is fetched once per batch even if several
        // entries name it.
        Set<URI> needed = neededUris(groups);
        List<URI> missing = new ArrayList<URI>();
        int batch;
        synchronized (this) {
            // Only the in-memory images are pruned here; files on disk are not touched by this
            // step.
            bitmaps.keySet().retainAll(needed);
            for (URI uri : needed) {
                if (!bitmaps.containsKey(uri)) {
                    missing.add(uri);
                }
            }
            // Tasks and count are registered inside the lock before any loader is queued, so a
            // load that finishes at once still finds its batch's count in deliver. The caller's
            // task is listed before the CacheCleaner.
            batch = ++batchCounter;
            List<Describable> tasks = new ArrayList<Describable>();
            tasks.add(task);
            tasks.add(new CacheCleaner(this, needed));
            pendingBatches.put(batch, tasks);
            remainingImages.put(batch, missing.size());
        }

        // With nothing to fetch, no delivery would ever finish the batch, so its tasks are queued
        // directly.
        if (missing.isEmpty()) {
            executor.execute(new RunBatchTask(this, batch));
            return;
        }
        for (URI uri : missing) {
            executor.execute(new LoadBatchTask(this, uri, batch));
        }
    }

    // The URIs of the image entries, found by reading each entry's value as an image.
    private Set<URI> neededUris(List<ConfigGroup> groups) {
        ImageSource images = new ImageSource(uriTracker);
        // Holding uriTracker's lock keeps another caller from clearing or adding URIs between the
        // clear and the copy below.
        synchronized (uriTracker) {
            uriTracker.clearUris();
            for (ConfigGroup group : groups) {
                for (ConfigEntry entry : group.entries) {
                    if (entry instanceof BaseRecord && supportsBinding(((BaseRecord) entry).getName())) {
                        Object value = ((BaseRecord) entry).getValue();
                        if (value instanceof String) {
                            try {
                                // The returned drawable is not used; the URIs that uriTracker
                                // gathers while the value is parsed are read afterwards. A value
                                // that throws is logged, and the walk goes on.
                                images.fromSerial((String) value);
                            } catch (JSONException e) {
                                ApptimizeLog.warning(TAG, (String) value, e);
                            }
                        }
                    }
                }
            }
            // Copied into a new set, so a later call's clearUris does not change the returned set.
            return new HashSet<URI>(uriTracker.getUris());
        }
    }

    /** Loads one image of a batch: from its cache file, else from its file: or content: URI into the cache. */
    void loadBatch(URI uri, int batchNumber) {
        Bitmap bitmap = null;
        try {
            // The name depends only on the URI string, so a file from an earlier load or run is
            // reused without fetching again.
            File file = new File(cacheDirectory(storage), fileNameFor(uri));
            if (!file.exists()) {
                copyToCache(uri, file);
            }
            // decodeFile gives null for data it cannot decode, which is then delivered like a
            // failed fetch.
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } catch (IOException e) {
            ApptimizeLog.warning(TAG, uri.toString(), e);
        } catch (RuntimeException e) {
            ApptimizeLog.warning(TAG, uri.toString(), e);
        }
        // Reached on success and failure alike, so a failed image still counts its batch down.
        bitmapCallback.deliverBitmap(uri, bitmap, batchNumber);
    }

    private void copyToCache(URI uri, File file) throws IOException {
        InputStream in;
        // The source is chosen by scheme: file opens the local file, http and https open a URL
        // stream, and every other scheme goes to the ContentResolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            in = new FileInputStream(new File(uri));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            in = uri.toURL().openStream();
        } else {
            in = storage.getContentResolver().openInputStream(Uri.parse(uri.toString()));
        }
        // ContentResolver.openInputStream can return null; that case becomes an IOException, which
        // loadBatch logs.
        if (in == null) {
            throw new IOException(uri.toString());
        }
        // Data goes first to a sibling file with a '~' suffix and is renamed once complete, so the
        // exists check in loadBatch never sees a half-written image.
        File partial = new File(file.getPath() + '~');
        try {
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // If the rename fails, the partial file is deleted and the load fails, so this URI gets no
        // cache file.
        if (!partial.renameTo(file)) {
            partial.delete();
            throw new IOException(file.getPath());
        }
    }

    /** Takes a loaded image (null if it failed); when the batch's last image is in, its tasks run. */
    void deliver(URI uri, Bitmap bitmap, int batchNumber) {
        boolean complete;
        synchronized (this) {
            // The image is stored even when its batch is unknown, so getDrawableForUri can still
            // serve it.
            if (bitmap != null) {
                bitmaps.put(uri, bitmap);
            }
            Integer remaining = remainingImages.get(batchNumber);
            if (remaining == null) {
                return;
            }
            // Example: a batch of three missing images goes from 3 to 2 to 1; the third delivery
            // finds 1, removes the entry and queues RunBatchTask once.
            complete = remaining <= 1;
            if (complete) {
                remainingImages.remove(batchNumber);
            } else {
                remainingImages.put(batchNumber, remaining - 1);
            }
        }
        if (complete) {
            executor.execute(new RunBatchTask(this, batchNumber));
        }
    }

    @Override
    public synchronized void recordDrawable(Drawable drawable) {
        if (drawableUris.containsKey(drawable)) {
            return;
        }
        try {
            // The URI is the count of drawables recorded so far, so the first gets 0 and the
            // second 1; entries are never removed, so no count is used twice.
            URI uri = new URI(null, String.valueOf(recordedDrawables.size()), null);
            recordedDrawables.put(uri, drawable);
            drawableUris.put(drawable, uri);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized URI getDrawableUri(Drawable drawable) {
        return drawableUris.get(drawable);
    }

    @Override
    public synchronized Drawable getDrawableForUri(URI uri) {
        // Recorded drawables come first; otherwise a loaded Bitmap is wrapped in a new
        // BitmapDrawable on each call.
        Drawable recorded = recordedDrawables.get(uri);
        if (recorded != null) {
            return recorded;
        }
        Bitmap bitmap = bitmaps.get(uri);
        if (bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Mapping the new drawable back to its URI lets ImageSource.toSerial give the same URI
        // string for it.
        drawableUris.put(drawable, uri);
        return drawable;
    }

    /** The directory of cached image files, created if missing. */
    static File cacheDirectory(Context storage) {
        File dir = new File(storage.getCacheDir(), CACHE_DIR_NAME);
        dir.mkdirs();
        return dir;
    }

    /** The cache file name of an image: a hex digest of its URI. */
    String fileNameFor(URI uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first; masking with 0xf undoes sign
                // extension, so byte -1 gives ff. SHA-256 yields 32 bytes, hence 64 lowercase
                // digits.
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
