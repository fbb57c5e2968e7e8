/*
 * Installs method hooks on android ViewGroup as soon as it is constructed, passing itself to one
 * ViewGroupMethodHook shared by every hooked method. It keeps the ViewTreeManager and the
 * ActivityDispatcher that manager supplies. Which ViewGroup methods get hooked depends on the
 * running API level and the extendedHooks flag. Method names come from a string table decoded once
 * when the class loads, and a missing method is only logged as a warning.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupHook {
    static final String TAG = ViewGroupHook.class.getSimpleName();

    ViewTreeManager config;
    ActivityDispatcher store;

    public ViewGroupHook(ViewTreeManager config)
    {
        this.config = config;
        // The dispatcher is read once here and kept in the field.
        this.store = config.getActivityDispatcher();
        // Hooking runs last so both fields are set before the hook object receives this instance.
        hookViewGroup();
    }

    private void hookViewGroup()
    {
        try {
            ViewGroupMethodHook hook = new ViewGroupMethodHook(this);
            // Below API 23, versions before Ice Cream Sandwich get no hooks, while the rest hook
            // two methods and go on to the later pair only when extendedHooks is true; API 23 and
            // above hook only the later pair.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return;
                }
                // Each lookup asks for a method declared on ViewGroup itself that takes a single
                // View parameter.
                ApptimizeBootstrap.hookMethod(ViewGroup.class.getDeclaredMethod(lookupStrings[2],View.class),hook);
                ApptimizeBootstrap.hookMethod(ViewGroup.class.getDeclaredMethod(lookupStrings[1],View.class),hook);
                if (!ViewTreeManager.extendedHooks)
                return;
            }
            ApptimizeBootstrap.hookMethod(ViewGroup.class.getDeclaredMethod(lookupStrings[3],View.class),hook);
            ApptimizeBootstrap.hookMethod(ViewGroup.class.getDeclaredMethod(lookupStrings[0],View.class),hook);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(TAG, lookupStrings[4], e);
        }
    }
    private static final String[] lookupStrings;
    static {
        String[] s = new String[5];
        // Steps -1 through 3 store one decoded string per pass into slots 0 through 4 in order,
        // and step 3 ends the loop.
        int slot = 0; String encoded = ""; int step = -1;
        for (;;) {
            char[] cs = encoded.toCharArray();
            int length = cs.length;
            int pos = 0;
            // A one-character string decodes its first character before the length check
            boolean decodeNext = length == 1;
            for (;;) {
                if (decodeNext) {
                    int key;
                    // Five keys are applied in turn by character position modulo 5.
                    switch (pos % 5) {
                        case 0: key = 24; break;
                        case 1: key = 107; break;
                        case 2: key = 119; break;
                        case 3: key = 18; break;
                        default: key = 119; break;
                    }
                    cs[pos] = (char) (cs[pos] ^ key);
                    pos++;
                    decodeNext = false;
                    continue;
                }
                if (length <= pos)
                    break;
                decodeNext = true;
            }
            String decoded = new String(cs).intern();
            if (step == 0) {
                s[slot] = decoded; slot = 2; encoded = ""; step = 1;
            } else if (step == 1) {
                s[slot] = decoded; slot = 3; encoded = ""; step = 2;
            } else if (step == 2) {
                s[slot] = decoded; slot = 4; encoded = ""; step = 3;
            } else if (step == 3) {
                s[slot] = decoded;
                break;
            } else {
                s[slot] = decoded; slot = 1; encoded = ""; step = 0;
            }
        }
        lookupStrings = s;
    }
}
