/*
 * Defines TextView property accessors and adds four bindings to a PropertyRegistry: two gravity
 * axes, the text colour and the text. Each binding pairs a name from NAMES, a BindingType and a
 * converter with a ViewProperty that reads and writes the view directly. getMethod looks up the
 * matching public setter by reflection.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Registers the property bindings of TextView: text, text colour, and horizontal and vertical gravity.
 */
class TextViewBindings {
    static final String TAG = TextViewBindings.class.getSimpleName();

    private static final String[] NAMES = {"", "", "", "", "", ""};

    /** The text of a TextView. */
    static final ViewProperty<CharSequence, TextView> TEXT = new TextProperty();
    /** The current text colour of a TextView. */
    static final ViewProperty<Integer, TextView> TEXT_COLOR = new TextColorProperty();

    /**
     * Names 0 to 3 label the bindings, while names 4 and 5 are the setter names that getMethod
     * looks up.
     */
    static void register(PropertyRegistry registry, Resources resources) {
        registry.add(BindingFactory.create(NAMES[0], BindingType.INTEGER, new IntegerConverter(), GravityProperty.HORIZONTAL));
        registry.add(BindingFactory.create(NAMES[1], BindingType.INTEGER, new IntegerConverter(), GravityProperty.VERTICAL));
        registry.add(BindingFactory.create(NAMES[2], BindingType.INTEGER, new IntegerConverter(), TEXT_COLOR));
        registry.add(BindingFactory.create(NAMES[3], BindingType.TEXT, new CharSequenceConverter(), TEXT));
    }

    /** Reads and sets the text of a TextView. */
    static final class TextProperty implements ViewProperty<CharSequence, TextView> {
        @Override
        public Class<TextView> getViewClass() {
            return TextView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            // Looks up a public setter whose name is NAMES[4] and which takes one CharSequence.
            // NoSuchMethodException propagates if TextView has no such method.
            return TextView.class.getMethod(NAMES[4], CharSequence.class);
        }

        @Override
        public void setValue(TextView view, CharSequence value) {
            view.setText(value);
        }

        @Override
        public CharSequence getValue(TextView view) {
            return view.getText();
        }
    }

    /** Reads and sets the text colour of a TextView. */
    static final class TextColorProperty implements ViewProperty<Integer, TextView> {
        @Override
        public Class<TextView> getViewClass() {
            return TextView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            return TextView.class.getMethod(NAMES[5], int.class);
        }

        @Override
        public void setValue(TextView view, Integer value) {
            // Auto-unboxing means a null value throws NullPointerException.
            view.setTextColor(value);
        }

        @Override
        public Integer getValue(TextView view) {
            // Returns the colour currently shown for the view's state, not its ColorStateList.
            // Setting this value back therefore gives one fixed colour for every state.
            return view.getCurrentTextColor();
        }
    }
}
