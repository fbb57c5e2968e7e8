package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that tracks activity lifecycle, and dispatches notifications to listeners
 */
public class ActivityLifecycleTracker implements ResultListener<ForegroundListener>, ActivityTracker {
    private static final String tag = ActivityLifecycleTracker.class.getSimpleName();
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    // this is the delay after entering the background before listeners are notified
    private static final int BACKGROUNDING_DELAY_MILLIS = 600;

    private final PersistentStateCache crashGuard;
    private final ConfigContext configContext;
    private ScheduledTimer delayedTimer;

    private List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();
    private SessionState sessionState;
    Set<Activity> activeActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> pendingActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private VisibilityState visibilityState = VisibilityState.UNKNOWN;
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public ActivityLifecycleTracker(ActivityCallbacks callbacks, ConfigContext configContext, PersistentStateCache crashGuard) {
        this.crashGuard = crashGuard;
        this.configContext = configContext;
        this.delayedTimer = configContext.getScheduler().createTimer(new EnterBackgroundTask(this));
        sessionState = SessionState.INITIAL;

        // register callbacks if the provider is not null
        if (callbacks != null) {
            callbacks.addListener(new ForegroundActivityListener(this));
        }
    }

    @Override
    public void onResult(ForegroundListener listener) {
        // dispatch the listener with the current state
        dispatchTo(listener);

        listeners.add(new ListenerEntry(crashGuard, listener));
    }

    private void dispatchTo(ForegroundListener listener) {
        // initialize the activity reference locally for condition checking
        final Activity activity = currentActivity.get();

        // if the activity hasn't been set yet at this point, don't dispatch
        if (activity == null) {
            return;
        }

        switch (visibilityState) {
            case RESUMED:
                listener.onResumed(activity);
                break;
            case BACKGROUNDED:
                listener.onPaused();
                break;
            case STARTED:
                listener.onStarted(activity);
                break;
            default:
                // All other states are essentially nops
                break;
        }
    }

    /**
     * Notify listeners that the app has gone to the background,
     * if the background timeout is still pending
     */
    final void onBackground() {
        boolean okay = false;

        // passing the condition will set current state to background
        synchronized (this) {
            // only do this if we haven't been interrupted by a foreground event
            if (sessionState == SessionState.PENDING_TIMEOUT) {
                sessionState = SessionState.BACKGROUND;
                okay = true;
            }
        }

        // the condition was met, so do the real work here
        if (okay) {
            // set state
            visibilityState = VisibilityState.BACKGROUNDED;
            // notify listeners
            for (ForegroundListener listener : listeners) {
                listener.onPaused();
            }
        }
    }

    /**
     * Marks the background timeout as pending and arms the delayed timer
     * with BACKGROUNDING_DELAY_MILLIS, or calls cancel() on it if isPendingOnly is set.
     * Logs a warning if a timeout is already pending or the app is in the background.
     */
    synchronized void scheduleTimeout(boolean isPendingOnly) {
        if (sessionState == SessionState.PENDING_TIMEOUT || sessionState == SessionState.BACKGROUND) {
            ApptimizeLog.warningForced(tag, strings[2]);
        } else {
            // schedule time out
            sessionState = SessionState.PENDING_TIMEOUT;

            if (isPendingOnly) {
                delayedTimer.cancel();
                return;
            }

            delayedTimer.schedule(BACKGROUNDING_DELAY_MILLIS);
        }
    }

    private void updateForActivity(Activity activity) {
        boolean okay = false;
        boolean isResume = false;
        // update state
        synchronized (this) {
            switch (sessionState) {
                case PENDING_TIMEOUT:
                    // the pending background notification no longer applies
                    sessionState = SessionState.ACTIVE;
                    break;
                case BACKGROUND:
                    // update the state
                    sessionState = SessionState.ACTIVE;
                    okay = true;
                    isResume = true;
                    break;
                case INITIAL:
                    // update the state
                    sessionState = SessionState.ACTIVE;
                    okay = true;
                    break;
                case ACTIVE:
                    ApptimizeLog.warningLocal(tag, strings[3]);
                    break;
            }
        }

        // update state if necessary
        if (okay) {
            visibilityState = isResume ? VisibilityState.RESUMED : VisibilityState.STARTED;

            // update weak reference to activity
            currentActivity = new WeakReference<Activity>(activity);

            // dispatch messages - resume when coming back from the background, start otherwise
            for (ForegroundListener listener : listeners) {
                if (isResume) {
                    listener.onResumed(activity);
                } else {
                    listener.onStarted(activity);
                }
            }
        }
    }

    final boolean isCalledFromSdkMethod() {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : elements) {
            if (element.getClassName().equals(strings[1]) && element.getMethodName().equals(strings[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * PreferenceEdit to let the tracker know that an activity was created.
     * Adds the activity to the tracked set, and updates session state
     * if no activity was tracked before
     *
     * @param activity to track
     */
    final void trackActivity(Activity activity) {
        final boolean activitiesIsEmpty;

        synchronized (this) {
            activitiesIsEmpty = activeActivities.isEmpty();
            activeActivities.add(activity);
        }

        if (activitiesIsEmpty) {
            updateForActivity(activity);
        }
    }

    final synchronized void addPendingActivity(Activity activity) {
        pendingActivities.add(activity);
    }

    synchronized void removePendingActivity(Activity activity) {
        pendingActivities.remove(activity);
    }

    // decodes a string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
