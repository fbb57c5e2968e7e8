/*
 * An interceptor that ignores the called method and its arguments and passes only the target
 * object to the host's handle method.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodCallbackAdapter extends MethodInterceptor {
    final ClassLoaderHost host;

    MethodCallbackAdapter(ClassLoaderHost host) {
        this.host = host;
    }

    @Override // com.apptimize.MethodInterceptor
    public void invoke(Method method, Object object, Object[] args) {
        this.host.handle(object);
    }
}
