package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Looks up a view's property values by binding name for matching; a property the node has changed answers with its original value.
 */
class BindingContext implements ValueLookup {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<BindingFactory<?, ?, ?>, Object> originalValues;

    BindingContext(PropertyRegistry registry, View view, Map<BindingFactory<?, ?, ?>, Object> originalValues) {
        this.registry = registry;
        this.view = view;
        this.originalValues = originalValues;
    }

    @Override
    public Object lookup(String key) {
        BindingFactory<?, ?, ?> binding = registry.findForObject(view, key);
        // A key with no binding for this view's class reads as absent.
        if (binding == null) {
            return null;
        }
        // A property this node changed reports its original value, so matching sees the view as it
        // was before the change.
        if (originalValues.containsKey(binding)) {
            return originalValues.get(binding);
        }
        // A property that cannot be read counts as absent, the same as an unknown key.
        try {
            return binding.getValue(view);
        } catch (JSONException e) {
            return null;
        } catch (BindingException e) {
            return null;
        }
    }
}
