/*
 * Keeps property bindings keyed first by the fully qualified name of the view class they apply to,
 * then by binding name. register files a binding and logs an error for drawable-valued bindings
 * the image loader cannot handle. add also attaches the setter method, which needs setListener to
 * have been called first. Lookups walk from an object's class up through its superclasses, so a
 * base-class binding also serves subclasses and a subclass binding of the same name wins.
 * collectValues gathers JSON for every binding along that chain and skips those that fail or yield
 * null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRegistry
{
    public static final String TAG = PropertyRegistry.class.getSimpleName();

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * A later binding with the same view class and name replaces the earlier one; the map for a
     * class is created on first use.
     */
    public BindingFactory register(BindingFactory<?, ?, ?> property) {
        String typeName = property.getSetter().getViewClass().getName();
        warnIfUnsupported(property);
        if (!bindings.containsKey(typeName)) {
            bindings.put(typeName, new HashMap());
        }
        Map<String, BindingFactory<?, ?, ?>> typeBindings = bindings.get(typeName);
        typeBindings.put(property.getName(), property);
        return property;
    }

    /**
     * This only logs; an unsupported drawable binding is still registered.
     */
    private static void warnIfUnsupported(BindingFactory<?, ?, ?> property) {
        Class valueType = property.getValueCast().getType();
        if ((Drawable.class.isAssignableFrom(valueType) || WrappedDrawable.class.isAssignableFrom(valueType))
                && !ImageLoader.supportsBinding(property.getName())) {
            ApptimizeLog.error(TAG, STRINGS[5]
                    + property.getName() + STRINGS[4]);
        }
    }

    public <S, T, V> BindingFactory<S, T, V> add(BindingFactory<S, T, V> property) {
        register(property);

        try {
            // A missing setter is logged as a warning, and the binding stays registered even then.
            attachMethod(property, property.getSetter().getMethod());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(TAG,
                    STRINGS[0] + property.getName(), e);
        }

        return property;
    }

    public void bindMethod(BindingFactory<?, ?, ?> property, Method method) {
        attachMethod(property, method);
    }

    private void attachMethod(BindingFactory<?, ?, ?> property, Method method) {
        // Without a listener the method is neither hooked nor stored on the binding, so
        // setListener must come before add or bindMethod.
        if (listener != null) {
            ApptimizeBootstrap.addListenerIfReady(method, new MethodBindingListener(listener, property, method));
            property.setMethod(method);
        } else {
            ApptimizeLog.error(TAG, STRINGS[6]);
        }
    }

    public BindingFactory<?, ?, ?> findForObject(Object setterObject, String bindingName) {
        Class<?> currentClass = setterObject.getClass();
        return findInHierarchy(currentClass, bindingName);
    }

    /**
     * Example: for a class B extending A, with a binding only under A, the lookup misses B's map,
     * recurses to A and returns that binding; past Object the superclass is null and the result is
     * null.
     */
    private BindingFactory<?, ?, ?> findInHierarchy(Class<?> currentClass, final String bindingName) {
        if (currentClass == null) {
            return null;
        }

        Map<String, BindingFactory<?, ?, ?>> typeBindings = bindings.get(currentClass.getName());
        if (typeBindings != null && typeBindings.containsKey(bindingName)) {
            return typeBindings.get(bindingName);
        }
        return findInHierarchy(currentClass.getSuperclass(), bindingName);
    }

    public JSONArray collectValues(View root)
    {
        Class<?> currentClass = root.getClass();

        JSONArray values = new JSONArray();
        // Unlike findInHierarchy, this does not stop at the first match, so a name bound on both a
        // class and its superclass yields two entries.
        while (currentClass != null) {
            Map<String, BindingFactory<?, ?, ?>> typeBindings = bindings.get(currentClass.getName());
            if (typeBindings != null) {
                for (BindingFactory bindingType : typeBindings.values()) {
                    try {
                        JSONObject value = bindingType.toJson(root);
                        if (value == null) {
                            ApptimizeLog.info(TAG, String.format(STRINGS[3], bindingType.getName(), root));
                        } else {
                            values.put(value);
                        }
                    } catch (JSONException e) {
                        ApptimizeLog.info(TAG, String.format(STRINGS[2], bindingType.getName(), root), e);
                    } catch (BindingException e) {
                        // Silent binding failures are logged only in verbose mode; other binding
                        // failures are always logged at debug level.
                        if (!(e instanceof SilentBindingException) || Overrides.verbose) {
                            ApptimizeLog.debug(TAG, String.format(STRINGS[1], bindingType.getName(), root), e);
                        }
                    }
                }
            }

            currentClass = currentClass.getSuperclass();
        }

        return values;
    }

    public void setListener(ViewTreeManager listener) {
        this.listener = listener;
    }

    // Decodes a string stored with a repeating five-value XOR mask.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private final Map<String, Map<String, BindingFactory<?, ?, ?>>> bindings = new HashMap();
    private ViewTreeManager listener;
}
