package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook engine as the bootstrap sees it: hooks a method, then starts and checks the engine.
 */
abstract class b7 {
    abstract void a(Method method, int argumentCount, boolean flag);

    abstract boolean a(boolean requireStart);

    abstract boolean a();
}
