/*
 * Stands in for an image loader by recording every requested URI and answering each request with
 * the same 1x1 placeholder drawable. URI access is synchronized, and getUris returns a copy, so
 * callers can read it while requests continue.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriRecorder implements DrawableCallback {
    final ImageLoader imageLoader;
    private List<URI> uris;
    private Bitmap placeholderBitmap;
    private BitmapDrawable drawable;

    UriRecorder(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        uris = new ArrayList<URI>();
        // ALPHA_8 at one pixel keeps the placeholder as small as possible.
        placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads imageLoader, so the field must be assigned before this line.
        drawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    public synchronized void clearUris() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    @Override
    public void recordDrawable(final Drawable drawable) {
        // Only URI-to-drawable lookups are supported; the reverse mappings throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getDrawableUri(final Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable getDrawableForUri(final URI uri) {
        // Duplicates are kept, so a URI requested twice appears twice in getUris.
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
