/*
 * Hooks view interaction methods so that they report through this tracker, right in the
 * constructor after eventSink is taken from config. It looks up a no-argument View method and an
 * AdapterView method taking View, int and long by reflection. It then registers a ViewClickHook
 * and an AdapterViewEventListener through ApptimizeBootstrap, each only if absent. A second
 * no-argument View method is hooked only on API level 15 (ICE_CREAM_SANDWICH_MR1) and later.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

public class ViewTracker {
    static final String viewTag =  ViewTracker.class.getSimpleName();

    ViewTreeManager config;
    ActivityDispatcher eventSink;

    public ViewTracker(ViewTreeManager config) {
        this.config = config;
        this.eventSink = config.getActivityDispatcher();
        hookViewEvents();
    }

    private void hookViewEvents() {
        try {
            Method m = View.class.getMethod(keyNames[2]);
            ApptimizeBootstrap.addListenerIfAbsent(m, new ViewClickHook(this));
            m = AdapterView.class.getMethod(keyNames[1],
                    View.class, int.class, long.class);
            ApptimizeBootstrap.addListenerIfAbsent(m, new AdapterViewEventListener(this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                m = View.class.getMethod(keyNames[3]);
                ApptimizeBootstrap.addListenerIfAbsent(m, new ViewClickHook(this));
            }
        }
         catch (NoSuchMethodException e) {
            ApptimizeLog.warning(viewTag, keyNames[0], e);
        }
    }

    /**
     * Names by position: 0 for the warning message, 1 for the AdapterView method, 2 and 3 for the
     * View methods.
     */
    private static final String[] keyNames;
    static
    {
        keyNames = new String[] {
            "",
            "",
            "",
            "",
        };
    }
}
