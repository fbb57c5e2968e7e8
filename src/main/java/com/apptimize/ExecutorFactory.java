/*
 * Builds a fixed-size pool with one thread more than the available processors, for example 5
 * threads on 4 cores, fed by an unbounded queue.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorFactory extends ValueSource<ThreadPoolExecutor> {
    ExecutorFactory() {
    }

    @Override
    public ThreadPoolExecutor get() {
        int processors = Runtime.getRuntime().availableProcessors();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(processors + 1, processors + 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        // Above Froyo, core threads may time out after 60 idle seconds, so an idle pool can shrink
        // to no threads.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ThreadPoolUtil.setCoreThreadTimeOut(executor, true);
        }

        return executor;
    }
}
