package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a property's setter: when the app itself sets the property of a tracked view, the view's node takes the app's value as the new original and applies its change again.
 */
class MethodBindingListener extends MethodInterceptor {
    final ViewTreeManager manager;
    final BindingFactory<?, ?, ?> property;
    final Method method;

    MethodBindingListener(ViewTreeManager manager, BindingFactory<?, ?, ?> property, Method method) {
        this.manager = manager;
        this.property = property;
        this.method = method;
    }

    /**
     * Ignored unless the object is a view the manager tracks; the node binds the stored method,
     * not the hooked one.
     */
    @Override
    public void invoke(Method hooked, Object object, Object[] args) {
        if (!(object instanceof View)) {
            return;
        }
        ViewNode node = manager.findNode((View) object);
        if (node != null) {
            node.bindMethod(property, method);
        }
    }
}
