package com.apptimize;

/**
 * Tells whether the device has a network connection.
 */
interface INetworkStatusChecker {
    /**
     * True when the device has a network connection.
     */
    boolean isNetworkAvailable();
}
