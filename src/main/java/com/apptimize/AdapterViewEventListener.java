package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on an adapter view's item click: the clicked item's node emits the entries its click triggers.
 */
class AdapterViewEventListener extends MethodInterceptor {
    final ViewTracker owner;

    AdapterViewEventListener(ViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The clicked item is the first argument; any other call shape is ignored.
        if (args == null || args.length == 0 || !(args[0] instanceof View)) {
            return;
        }
        View item = (View) args[0];
        ViewNode node = owner.config.findNode(item);
        // An item with no mirrored node has nothing to emit.
        if (node != null) {
            // The work is posted through the event sink to the item view, not run inside the hook.
            owner.eventSink.postTo(item, new ClearAdapterNodeTask(this, node));
        }
    }
}
