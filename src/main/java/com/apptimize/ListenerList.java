/*
 * Keeps the registered ViewListeners and tells each of them, in order of registration, when a
 * hooked object's view is bound or unbound.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The view listeners told when hooked objects' views are bound and unbound.
 */
class ListenerList {
    private static final String TAG = ListenerList.class.getSimpleName();

    private final ActivityDispatcher dispatcher;
    private final ConfigContext components;
    /**
     * Copy-on-write: each dispatch loop iterates a snapshot, so a listener added during a dispatch
     * is not told of the event in progress.
     */
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<ViewListener>();

    ListenerList(ActivityDispatcher dispatcher, ConfigContext components) {
        this.dispatcher = dispatcher;
        this.components = components;
    }

    void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    void viewBound(ValueHolder holder, View view) {
        for (ViewListener listener : listeners) {
            // A listener's RuntimeException is logged with its class name, so the listeners after
            // it are still told.
            try {
                listener.onViewBound(holder, view);
            } catch (RuntimeException e) {
                ApptimizeLog.warning(TAG, listener.getClass().getName(), e);
            }
        }
    }

    void viewUnbound(ValueHolder holder) {
        for (ViewListener listener : listeners) {
            try {
                listener.onViewUnbound(holder);
            } catch (RuntimeException e) {
                ApptimizeLog.warning(TAG, listener.getClass().getName(), e);
            }
        }
    }
}
