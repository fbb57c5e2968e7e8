/*
 * Creates shared executors when the class initialises: a single-thread scheduler, a single-thread
 * executor, and a thread pool obtained through SafeRunner from an ExecutorFactory.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

// Shared executors used across the SDK.
public class ExecutorHolder {
    public static final String TAG = ExecutorHolder.class.getSimpleName();
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public static final ThreadPoolExecutor threadPool = SafeRunner.run(TAG, null, new ExecutorFactory(), false);
}
