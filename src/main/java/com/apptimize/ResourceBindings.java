package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.reflect.Method;

/**
 * Registers the image property bindings: the drawable of an ImageView, given in configs by image URI.
 */
class ResourceBindings {
    private static final String[] NAMES = {"", ""};

    /** The drawable of an ImageView. */
    static final ViewProperty<Drawable, ImageView> IMAGE = new ImageProperty();

    static void register(PropertyRegistry registry, ImageLoader imageLoader) {
        // Only this single binding is registered, with a value source that loads images through
        // the loader.
        registry.add(BindingFactory.create(NAMES[0], BindingType.VALUE, new ImageSource(imageLoader), IMAGE));
    }

    /** Reads and sets the drawable of an ImageView. */
    static final class ImageProperty implements ViewProperty<Drawable, ImageView> {
        @Override
        public Class<ImageView> getViewClass() {
            return ImageView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            // getMethod finds only public methods, inherited ones included, that take a single
            // Drawable.
            return ImageView.class.getMethod(NAMES[1], Drawable.class);
        }

        @Override
        public void setValue(ImageView view, Drawable value) {
            view.setImageDrawable(value);
        }

        @Override
        public Drawable getValue(ImageView view) {
            // May return null when the view has no drawable.
            return view.getDrawable();
        }
    }
}
