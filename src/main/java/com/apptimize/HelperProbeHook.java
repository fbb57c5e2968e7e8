package com.apptimize;

import java.lang.reflect.Method;

/**
 * Self-test hook on the bootstrap's own probe method: a call that reaches it proves that hooks work.
 */
final class HelperProbeHook extends MethodInterceptor {
    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // Only sets the flag. The probed method's arguments and target are ignored.
        ApptimizeBootstrap.helperProbeHit = true;
    }
}
