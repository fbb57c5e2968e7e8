/*
 * Builds the child node list for a view-tree node whose view is a ViewGroup, asking the
 * ViewTreeManager for one node per accepted child. Before walking the children it probes the first
 * child's layout-params class for two declared fields. The results go into static flags shared by
 * all instances. Children are collected only if the first probe found its field, and the second
 * decides whether a child's index comes from a layout-params field or from its position in the
 * group.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewTreeNode {
    private static final String[] lookupStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private static final String logTag = ViewChildCollector.class.getSimpleName();
    /**
     * Null until a group with at least one child has been probed; being static, each new probe
     * overwrites the result for every instance.
     */
    private static Boolean layoutFieldMissing;
    /**
     * Starts true and is reset by each probe of a non-empty group.
     */
    private static Boolean readIndexField = true;

    private ViewTreeManager tracker;

    public ViewChildCollector(View view, MirroredNode listener, Integer index, ViewTreeManager tracker) {
        super(view, listener, index, tracker);
        this.tracker = tracker;
    }

    @Override
    protected List<ViewNode> collectChildren() {
        boolean debug = ViewTreeManager.debugMode;
        List<ViewNode> list = new ArrayList<>();

        // A null view fails the instanceof check below, giving an empty list.
        View parent = getViewRef().get();

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;

            // For a group with no children the flags keep their values from an earlier probe, or
            // stay null, so nothing is collected.
            detectLayoutFields(group);

            if (isFieldDetected()) {
                ViewGroup.LayoutParams childFe = null;
                int childCount = group.getChildCount();

                int loopCount;
                for (int i = 0; i < childCount; ++i) {
                    try {
                        View child = group.getChildAt(i);

                        // Debug mode accepts every child regardless of the tracker's filter.
                        if (tracker.accepts(child) || debug) {
                            int index = i;
                            if (readIndexField) {
                                // the child's position is read from a field of its layout params
                                childFe = child.getLayoutParams();
                                // getDeclaredField searches only the params' own class, not its
                                // superclasses; a miss throws and lands in the catch below.
                                Field field = childFe.getClass().getDeclaredField(lookupStrings[4]);
                                field.setAccessible(true);
                                index = field.getInt(childFe);
                            }

                            list.add(tracker.createNode(child, this, index));
                        }
                    }
                    catch (Exception ex) {
                        // A failure skips only this child; the loop continues with the next one.
                        loopCount = i;
                        ApptimizeLog.warning(logTag, lookupStrings[6] + loopCount + lookupStrings[5] + childCount + " " + (childFe == null ? lookupStrings[3] : childFe.getClass().getName()), ex);
                    }

                    if (debug) {
                        break;
                    }
                }
            }
        }

        return list;
    }

    /**
     * Only the first child's params class is inspected, and that one result is applied to every
     * child of the group.
     */
    private void detectLayoutFields(ViewGroup group) {
        if (group.getChildCount() > 0) {
            try {
                group.getChildAt(0).getLayoutParams().getClass().getDeclaredField(lookupStrings[1]);
                layoutFieldMissing = false; // not missing
            }
            catch (Exception e) {
                layoutFieldMissing = true; // missing
                ApptimizeLog.warningForced(logTag, lookupStrings[0]);
            }

            try {
                group.getChildAt(0).getLayoutParams().getClass().getDeclaredField(lookupStrings[2]);
                readIndexField = true;
            }
            catch (Exception e) {
                readIndexField = false;
            }
        }
    }

    private boolean isFieldDetected() {
        // A null flag, meaning nothing has been probed yet, counts as not detected.
        return layoutFieldMissing != null && !layoutFieldMissing;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by position modulo 5, and the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
