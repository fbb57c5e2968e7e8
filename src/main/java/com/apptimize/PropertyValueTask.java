/*
 * Reads one binding's current value from a view and stores it in the node's boundValues, replacing
 * any earlier value for that binding. Read failures of either checked kind are logged as forced
 * warnings naming the binding and leave boundValues unchanged.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask extends Describable
{
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
    };

    PropertyValueTask(ViewTreeNode node, BindingFactory property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Unlike ApplyViewBindingsTask, which keeps only the first value seen, this always
            // overwrites.
            node.boundValues.put(property, property.getValue(view));

        }
        catch (JSONException e) {
            ApptimizeLog.warningForced(ViewTreeNode.TAG, STRINGS[1] + property.getName(), e);
        } catch (BindingException e) {
            ApptimizeLog.warningForced(ViewTreeNode.TAG, STRINGS[0] + property.getName(), e);
        }

    }

    // Decodes a string stored with a repeating five-value XOR mask.
    private static String decode(String masked) {
        // Each character is XORed with the mask chosen by its index modulo five, and the result is
        // interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final ViewTreeNode node;
    final BindingFactory property;
    final View view;
}
