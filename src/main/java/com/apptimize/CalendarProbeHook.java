package com.apptimize;

import java.lang.reflect.Method;

/**
 * Self-test hook on GregorianCalendar's probe method (Android 7 and later): a call that reaches it proves that hooks work.
 */
final class CalendarProbeHook extends MethodInterceptor {
    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // Only sets the flag, whatever the method, receiver or arguments.
        ApptimizeBootstrap.calendarProbeHit = true;
    }
}
