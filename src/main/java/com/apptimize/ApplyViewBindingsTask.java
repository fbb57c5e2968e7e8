/*
 * Applies a view tree node's pending property changes to one Android view. run first resolves a
 * binding for each change name and passes that set to ViewTreeNode.applyBindings. It then walks
 * the changes again, records each binding's first-seen value in node.boundValues, and writes a new
 * value only when its serial form differs from the current one. The node's updating flag is raised
 * around each read and write, and a layout is requested if anything was written.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ApplyViewBindingsTask extends Describable
{
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
    };

    ApplyViewBindingsTask(ViewTreeNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        boolean uiChanged = false;

        // A set, so a binding matched by several changes is passed to applyBindings only once.
        Set<BindingFactory<?, ?, ?>> viewBindings = new HashSet();
        for (BaseRecord change : node.currentResult.getPropertyChanges()) {
            BindingFactory<?, ?, ?> binding = node.resolver.findForObject(view, change.getName());
            if (binding != null) {
                viewBindings.add(binding);
            }
        }

        ViewTreeNode.applyBindings(node, viewBindings);

        for (BaseRecord change : node.currentResult.getPropertyChanges()) {
            BindingFactory binding = node.resolver.findForObject(view, change.getName());
            if (binding == null) {
                ApptimizeLog.warning(ViewTreeNode.TAG,
                        String.format(STRINGS[0], view.toString(), change.getName()));
                continue;
            }

            // Saving and restoring updating, instead of setting it back to false, puts back
            // whatever value was in place before, even when getValue or setValue throws.
            boolean previous = node.updating;
            node.updating = true;
            try {
                Object currentValue = binding.getValue(view);
                // Only the first value seen for a binding is kept, so later runs do not overwrite
                // the value from before any change.
                if (!node.boundValues.containsKey(binding)) {
                    node.boundValues.put(binding, currentValue);
                }
                // The comparison is on serial form, so an equal value skips setValue and does not
                // count as a UI change.
                if (!JsonUtils.jsonEquals(currentValue, binding.toSerial(change.getValue()))) {
                    binding.setValue(view, change.getValue());
                    uiChanged = true;
                }
            } catch (JSONException e) {
                ApptimizeLog.warningForced(ViewTreeNode.TAG, STRINGS[2] + binding.getName(), e);
            } catch (BindingException e) {
                ApptimizeLog.warningForced(ViewTreeNode.TAG, STRINGS[1] + binding.getName(), e);
            } finally {
                node.updating = previous;
            }
        }

        if (!node.boundValues.isEmpty() && uiChanged) {
            view.requestLayout();
        }
    }

    // Decodes a string stored with a repeating five-value XOR mask.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final ViewTreeNode node;
    final View view;
}
