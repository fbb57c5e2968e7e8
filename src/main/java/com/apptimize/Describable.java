package com.apptimize;

/**
 * The SDK's task: a Runnable that the dispatchers, executors and views run, and that the tracer can name.
 */
abstract class Describable implements Runnable {
    static boolean flag;
    static boolean enabled;
    static boolean active;
    static boolean omitBlock;
    static boolean traceEnabled;

    @Override
    public abstract void run();

    /**
     * Tracer name: the simple class name unless a subclass overrides it. Anonymous classes have no
     * simple name.
     */
    String describe() {
        return getClass().getSimpleName();
    }
}
