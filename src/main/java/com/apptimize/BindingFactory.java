package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A named property of a view class: reads and writes the view's value in its serial (JSON) form, through a value converter and a view accessor.
 */
class BindingFactory<S, T, V> {
    private static final String[] KEYS = {"", "", ""};

    private final String name;
    private final BindingType type;
    private final Converter<S, T> valueCast;
    private final ViewProperty<T, V> setter;
    /**
     * Copy-on-write, so setMethod may add a method while getMethods copies the list on another
     * thread.
     */
    private final List<Method> methods = new CopyOnWriteArrayList<Method>();

    private BindingFactory(String name, BindingType type, Converter<S, T> valueCast, ViewProperty<T, V> setter) {
        this.name = name;
        this.type = type;
        this.valueCast = valueCast;
        this.setter = setter;
    }

    /**
     * The static factory infers the three type parameters at the call site.
     */
    static <S, T, V> BindingFactory<S, T, V> create(String name, BindingType type, Converter<S, T> valueCast, ViewProperty<T, V> setter) {
        return new BindingFactory<S, T, V>(name, type, valueCast, setter);
    }

    String getName() {
        return name;
    }

    ViewProperty<T, V> getSetter() {
        return setter;
    }

    Converter<S, T> getValueCast() {
        return valueCast;
    }

    /** Records a hooked method that changes this property. */
    void setMethod(Method method) {
        methods.add(method);
    }

    List<Method> getMethods() {
        // Returns a snapshot; changes to it do not reach this binding.
        return new ArrayList<Method>(methods);
    }

    /** The property of the view as {name, type, value}, or null when the view has no value for it. */
    JSONObject toJson(View view) throws JSONException, BindingException {
        Object value = getValue(view);
        // An identity test: getValue returns the JSONObject.NULL sentinel when the view has no
        // value.
        if (value == JSONObject.NULL) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(KEYS[0], name);
        json.put(KEYS[1], type.name());
        json.put(KEYS[2], value);
        return json;
    }

    /** The view's current value in serial form; JSONObject.NULL when it has none. */
    Object getValue(View view) throws JSONException, BindingException {
        T value = setter.getValue(castView(view));
        // A null view value and a null converted value both become JSONObject.NULL.
        if (value == null) {
            return JSONObject.NULL;
        }
        S serial = valueCast.toSerial(value);
        return serial == null ? JSONObject.NULL : serial;
    }

    /** Sets the view's value from its serial form (null or JSONObject.NULL clear it). */
    void setValue(View view, Object serial) throws JSONException, BindingException {
        V target = castView(view);
        T value = null;
        if (serial != null && serial != JSONObject.NULL) {
            value = valueCast.fromSerial(toSerialType(serial));
        }
        setter.setValue(target, value);
    }

    /** A config value in the form getValue gives once it is set: the serial type, a number as the converter keeps it. */
    Object toSerial(Object serial) throws JSONException, BindingException {
        if (serial == null || serial == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        S value = toSerialType(serial);
        // Numbers go through the converter both ways, so the result is of the number type the
        // converter produces and compares equal to what getValue later returns.
        return value instanceof Number ? valueCast.toSerial(valueCast.fromSerial(value)) : value;
    }

    private V castView(View view) throws BindingException {
        Class<V> viewClass = setter.getViewClass();
        // A view of the wrong class throws SilentBindingException rather than ClassCastException.
        if (!viewClass.isInstance(view)) {
            throw new SilentBindingException(view.getClass().getName());
        }
        return viewClass.cast(view);
    }

    // Config entries carry their values as strings: a string is read as the JSON value it spells
    // when the converter wants another serial type.
    private S toSerialType(Object serial) throws JSONException, BindingException {
        Class<S> serialType = valueCast.getSerialType();
        // A value already of the serial type passes unchanged; only strings are parsed.
        if (serialType.isInstance(serial)) {
            return serialType.cast(serial);
        }
        if (serial instanceof String) {
            // For example, with an Integer serial type the text 42 parses to 42, and quoted text
            // parses to a String. Malformed text throws JSONException.
            Object parsed = new JSONTokener((String) serial).nextValue();
            if (serialType.isInstance(parsed)) {
                return serialType.cast(parsed);
            }
        }
        // Any other type, or a string that parses to the wrong type, ends here.
        throw new BindingException(serial.getClass().getName());
    }
}
