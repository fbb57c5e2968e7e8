/*
 * Turns an Android Drawable into a WrappedDrawable chosen by its concrete type. A null drawable
 * gives a NullDrawable. Otherwise the info is taken from the drawable as passed, while the type
 * test runs on what DrawableInfo.unwrap returns. Bitmap, color and state-list drawables each get
 * their own wrapper, and any other type throws UnsupportedDrawableException.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class DrawableWrapper {

    private static final int[] STRING_KEY = {116, 100, 25, 110, 4};

    private static final String ERROR_TEXT = decode("");

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions leave this method without a throws clause.
     */
    @SneakyThrows
    public static WrappedDrawable wrapDrawable(Drawable drawable) {
        if (drawable == null) {
            return new NullDrawable();
        } else {
            DrawableInfo info = DrawableInfo.of(drawable);
            Drawable wrapped = DrawableInfo.unwrap(drawable);

            if (wrapped instanceof BitmapDrawable) {
                return new BitmapWrappedDrawable(info, (BitmapDrawable) wrapped);
            } else if (wrapped instanceof ColorDrawable) {
                // ColorDrawable.getColor exists only from API 11 (Honeycomb), so older devices get
                // an UnsupportedSdkException instead of a wrapper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    return new ColorWrappedDrawable(info, ((ColorDrawable) wrapped).getColor());
                } else {
                    throw new UnsupportedSdkException(ERROR_TEXT);
                }
            } else if (wrapped instanceof StateListDrawable) {
                // The state-list wrapper starts with a new, empty list.
                return new StateListWrappedDrawable(info, (StateListDrawable) wrapped, new ArrayList<>());
            } else {
                throw new UnsupportedDrawableException(wrapped);
            }
        }
    }
}
