package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a view group's child add/remove methods: the group's node collects its children again.
 */
class ViewGroupMethodHook extends MethodInterceptor {
    final ViewGroupHook owner;

    ViewGroupMethodHook(ViewGroupHook owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // Called for any hooked method; objects that are not views are ignored.
        if (!(object instanceof View)) {
            return;
        }
        View group = (View) object;
        ViewNode node = owner.config.findNode(group);
        // Groups outside the mirrored tree have no node and are skipped. The task is posted
        // against the group rather than run inside the hook.
        if (node != null) {
            owner.store.postTo(group, new RemoveNodeTask(this, node));
        }
    }
}
