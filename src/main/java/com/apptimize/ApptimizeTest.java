package com.apptimize;

/**
 * A code-block test: the app subclasses it with baseline() and one public no-argument method per variant.
 */
public abstract class ApptimizeTest {
    /**
     * The control variant; the variant methods sit beside it in the subclass.
     */
    public abstract void baseline();
}
