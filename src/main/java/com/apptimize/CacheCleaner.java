/*
 * Deletes each file in the image loader's cache directory whose name is not the cache file name of
 * one of the given URIs. StrictMode's disk-write check is relaxed while this runs, and the
 * previous policy is restored in a finally block.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleaner extends Describable
{
    CacheCleaner(ImageLoader owner, Set neededUris) {
        this.owner = owner;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // Names are mapped first, so each directory entry needs only a single set lookup.
        final Set neededNames = new HashSet();
        for (URI uri : (Set<URI>)neededUris) {
            neededNames.add(owner.fileNameFor(uri));
        }

        // Deleting stale files touches the disk, so StrictMode is relaxed for this task.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            for (File file : ImageLoader.cacheDirectory(owner.storage).listFiles()) {
                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final ImageLoader owner;
    final Set neededUris;
}
