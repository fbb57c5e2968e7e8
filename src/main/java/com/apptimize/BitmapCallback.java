/*
 * Forwards a delivered bitmap, its source URI and its size straight to the ImageLoader given at
 * construction.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapCallback {
    final ImageLoader loader;

    private BitmapCallback(ImageLoader loader) {
        this.loader = loader;
    }

    public void deliverBitmap(URI source, Bitmap bitmap, int size) {
        this.loader.deliver(source, bitmap, size);
    }

    BitmapCallback(ImageLoader loader, BlockedKeySet blockedKeys) {
        this(loader);
    }
}
