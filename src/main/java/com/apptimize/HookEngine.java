package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook engine as the bootstrap sees it: hooks a method, then starts and checks the engine.
 */
abstract class HookEngine {
    abstract void hook(Method method, int argumentCount, boolean flag);

    /**
     * start and verify each report success as a boolean.
     */
    abstract boolean start(boolean requireStart);

    abstract boolean verify();
}
