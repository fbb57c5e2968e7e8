/*
 * Contract for start and stop notifications, with no arguments.
 */
package com.apptimize;

public interface StateListener {
    void onStart();

    void onStop();
}
