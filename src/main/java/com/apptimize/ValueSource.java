/*
 * Base class for providers; each instance records its MethodTracer trace name when it is
 * constructed.
 */
package com.apptimize;

public abstract class ValueSource<E> implements Provider<E> {
    private String name = MethodTracer.getTraceName(this);

    public String getName() {
        return name;
    }

    /**
     * A single static flag shared by every subclass and instance.
     */
    public static boolean ready = false;

}
