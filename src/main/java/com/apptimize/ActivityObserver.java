package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework-based ActivityCallbacks: registers Application.ActivityLifecycleCallbacks (ActivityLifecycleForwarder),
 * which hand each activity event to the listeners, and replays the activity already running when it is built.
 */
final class ActivityObserver implements ActivityCallbacks {
    /**
     * Copy-on-write, so listeners can be added while another thread is delivering events, without
     * a lock.
     */
    final List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();
    private final ClassLoaderHost hookLoader;

    ActivityObserver(Application application, ClassLoader loader) {
        hookLoader = new ClassLoaderHost(loader);
        ActivityLifecycleForwarder forwarder = new ActivityLifecycleForwarder(this);
        // The callbacks are registered before the current activity is looked up, so no later event
        // is missed.
        application.registerActivityLifecycleCallbacks(forwarder);

        // the running activity missed its created and resumed events; replay them after the listeners are added
        Activity current = AppEnvironment.getCurrentActivity(application);
        if (current != null) {
            // The replay is posted to the main thread rather than run now. It therefore runs after
            // the constructor returns, when the listeners can have been added.
            AppEnvironment.runOnMainThread(new ActivityResumeTask(this, forwarder, current));
        }
    }

    @Override
    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void hookActivity(Activity activity) {
        // the framework callbacks already report every activity
    }

    @Override
    public void forwardEvent(EventRecord message) {
        // Events are only passed on to the class-loader host.
        hookLoader.forwardEvent(message);
    }
}
