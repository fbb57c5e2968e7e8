package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/**
 * Converter between a view's drawable and the image URI string that stands for it in a config.
 */
class ImageSource implements Converter<String, Drawable> {
    private final DrawableCallback callback;

    ImageSource(DrawableCallback callback) {
        this.callback = callback;
    }

    @Override
    public String toSerial(Drawable value) {
        // A drawable not yet known is recorded first and then looked up again.
        URI uri = callback.getDrawableUri(value);
        if (uri == null) {
            callback.recordDrawable(value);
            uri = callback.getDrawableUri(value);
        }
        // Null if recording did not give the drawable a URI.
        return uri == null ? null : uri.toString();
    }

    @Override
    public Drawable fromSerial(String serial) throws JSONException {
        Drawable drawable;
        try {
            drawable = callback.getDrawableForUri(new URI(serial));
        } catch (URISyntaxException e) {
            throw new JSONException(serial);
        }
        if (drawable == null) { // the image did not load: skipped like a malformed URI, the view keeps its own
            throw new JSONException(serial);
        }
        return drawable;
    }

    @Override
    public Class<String> getSerialType() {
        return String.class;
    }

    @Override
    public Class<Drawable> getType() {
        return Drawable.class;
    }
}
