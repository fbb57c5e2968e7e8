package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives the drawables of image URIs, and the URI that stands for a drawable.
 */
interface DrawableCallback {
    /** Gives a drawable that came from no URI (e.g. the app's own) a URI that stands for it. */
    void recordDrawable(Drawable drawable);

    /** The URI that stands for a drawable, or null if it has none. */
    URI getDrawableUri(Drawable drawable);

    /** The drawable of an image URI, or null if the image is not loaded. */
    Drawable getDrawableForUri(URI uri);

    Resources getResources();
}
