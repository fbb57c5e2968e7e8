/*
 * Callback with one completion notification that takes no arguments.
 */
package com.apptimize;

public interface ProviderInterface {
    void onComplete();
}
