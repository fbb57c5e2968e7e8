package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a view's click methods: the view's node emits the entries its click triggers.
 */
class ViewClickHook extends MethodInterceptor {
    final ViewTracker owner;

    ViewClickHook(ViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // Called for any hooked method; objects that are not views are ignored.
        if (!(object instanceof View)) {
            return;
        }
        View view = (View) object;
        ViewNode node = owner.config.findNode(view);
        // Views outside the mirrored tree have no node and are skipped. The task is posted against
        // the view rather than run inside the hook.
        if (node != null) {
            owner.eventSink.postTo(view, new ResetNodeTask(this, node));
        }
    }
}
