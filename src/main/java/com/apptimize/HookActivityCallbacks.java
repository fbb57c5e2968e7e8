/*
 * Turns Activity method calls into lifecycle callbacks for registered listeners, by registering
 * hook objects with ApptimizeBootstrap that are each built with this instance. The constructor
 * registers four base hooks once. hookActivity adds two more for each activity it is given. The
 * notify methods pass each event to the listeners in registration order, and the static
 * dispatchStopped value can cut that pass short. Event records go to a ClassLoaderHost built from
 * the given loader, which exists only when bootstrap support was found.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks into activity objects to generate activity lifecycle callbacks for the registered
 * listeners.
 */
public class HookActivityCallbacks implements ActivityCallbacks {

    /**
     * Each notify method reads this once before its loop, so a change during a dispatch does not
     * affect that dispatch. When it is nonzero, only the first listener is called: with listeners
     * A and B registered, only A hears the event. Zero lets every listener run. As a plain static
     * field, it applies to all instances.
     */
    public static int dispatchStopped;

    /**
     * Copy-on-write, so each notify loop walks a snapshot: a listener added during a dispatch is
     * first called on the next event, and adding needs no lock.
     */
    private List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();

    /**
     * Stays null when the constructor returns early, which turns forwardEvent into a no-op.
     */
    private ClassLoaderHost hookLoader;

    static final String logTag;

    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        logTag = HookActivityCallbacks.class.getSimpleName();
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2
            // and key 126, and XORing with the same key again restores the character.
            int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Store the classloader for our hooks and listener callbacks.
     */
    public HookActivityCallbacks(ClassLoader loader) {
        // Without bootstrap support, neither the base hooks nor hookLoader are set up, so the
        // object only keeps and notifies listeners.
        if (!ApptimizeBootstrap.isSupported()) {
            ApptimizeLog.verbose(logTag, String.format(strings[8]));
            return;
        }
        registerHooks();
        hookLoader = new ClassLoaderHost(loader);
    }

    /**
     * Register Activity method hooks with ApptimizeBootstrap.
     */
    private void registerHooks() {
        // One try covers all four registrations, so a missing method skips the hooks after it,
        // while those registered before it stay in place.
        try {
            // base Activity hooks
            ApptimizeBootstrap.registerHook(ReflectionUtils.findMethod(Activity.class, strings[5]),
                    new ActivityHookCreate(this));
            ApptimizeBootstrap.registerHook(ReflectionUtils.findMethod(Activity.class, strings[3]),
                    new ActivityHookStart(this));
            ApptimizeBootstrap.registerHook(ReflectionUtils.findMethod(Activity.class, strings[4]),
                    new ActivityHookStop(this));
            ApptimizeBootstrap.registerHook(ReflectionUtils.findMethod(Activity.class, strings[6]),
                    new ActivityHookDestroy(this));
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(logTag, strings[7], e);
        }
    }

    /**
     * Registers the per-activity hooks. One of them is resolved on the activity's own class,
     * since host applications may override that method.
     */
    @Override
    public void hookActivity(Activity activity) {
        try {
            // Resolved on the runtime class rather than Activity. If this lookup throws, the
            // save-state registration below is skipped too.
            ApptimizeBootstrap.registerHook(ReflectionUtils.findMethod(activity.getClass(), strings[1]),
                    new ActivityHookResume(this));
            // Resolved on Activity itself, matching the overload that takes a single Bundle.
            ApptimizeBootstrap.registerHook(
                    ReflectionUtils.findMethod(Activity.class, strings[2], Bundle.class),
                    new ActivityHookSaveState(this));
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(logTag, strings[0], e);
        }
    }

    /**
     * Register an activity event listener.
     * 
     * @param listener
     *            Listener to add.
     */
    @Override
    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    /**
     * Forward event data to the hook host, if tracking is enabled.
     * 
     * @param message
     *            Event data object.
     */
    @Override
    public void forwardEvent(EventRecord message) {
        // Null only when bootstrap support was missing at construction, so such events are
        // dropped.
        if (hookLoader != null) {
            hookLoader.forwardEvent(message);
        }
    }

    /**
     * Every notify method repeats this loop for its own callback. On an empty list, nothing is
     * called.
     */
    final void notifyStarted(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityStarted(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifyCreated(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityCreated(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifyResumed(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityResumed(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifyPaused(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityPaused(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifyStopped(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityStopped(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifyDestroyed(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivityDestroyed(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }

    final void notifySaved(Activity instance) {
        int stopFlag = dispatchStopped;
        for (ActivityListener listener : listeners) {
            listener.onActivitySaveInstanceState(instance);
            if (stopFlag != 0) {
                break;
            }
        }
    }
}
