/*
 * Static helper that sets whether a pool's idle core threads may time out.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ThreadPoolUtil {
    public static void setCoreThreadTimeOut(ThreadPoolExecutor threadPoolExecutor, boolean value) {
        threadPoolExecutor.allowCoreThreadTimeOut(value);
    }
}
