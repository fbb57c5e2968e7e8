package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a view's click methods: the view's node emits the entries its click triggers.
 */
class ViewEventListener extends MethodInterceptor {
    final ViewTracker owner;

    ViewEventListener(ViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        if (!(object instanceof View)) {
            return;
        }
        View view = (View) object;
        ExperimentListener node = owner.config.findNode(view);
        if (node != null) {
            owner.eventSink.postTo(view, new ResetNodeTask(this, node));
        }
    }
}
