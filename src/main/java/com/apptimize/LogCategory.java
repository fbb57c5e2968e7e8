package com.apptimize;

import android.content.res.Resources;

/**
 * A view-binding category; its tag names it in the log.
 */
final class LogCategory {
    /**
     * Taken from the class name, so renaming the class changes the tag.
     */
    static final String tag = LogCategory.class.getSimpleName();

    private LogCategory() {
    }

    /** Registers this category's bindings with the app's resources and the image loader; it adds none in this build. */
    static void register(PropertyRegistry registry, Resources resources, ImageLoader imageLoader) {
    }
}
