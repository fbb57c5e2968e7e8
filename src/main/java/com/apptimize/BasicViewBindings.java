package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Registers the property bindings that every View has: its visibility.
 */
class BasicViewBindings {
    private static final String[] NAMES = {"", ""};

    /** The visibility of a View. */
    static final ViewProperty<Integer, View> VISIBILITY = new VisibilityProperty();

    static void register(PropertyRegistry registry) {
        // Config values for this binding pass through IntegerConverter, so they must convert to
        // integers.
        registry.add(BindingFactory.create(NAMES[0], BindingType.INTEGER, new IntegerConverter(), VISIBILITY));
    }

    /** Reads and sets the visibility of a View. */
    static final class VisibilityProperty implements ViewProperty<Integer, View> {
        @Override
        public Class<View> getViewClass() {
            return View.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            // Looks up a public method on View that takes a single int; throws
            // NoSuchMethodException if there is none.
            return View.class.getMethod(NAMES[1], int.class);
        }

        @Override
        public void setValue(View view, Integer value) {
            // A null value throws NullPointerException when it is unboxed.
            view.setVisibility(value);
        }

        @Override
        public Integer getValue(View view) {
            return view.getVisibility();
        }
    }
}
