package com.apptimize;

/**
 * A drawable cannot be wrapped on this Android version.
 */
class UnsupportedSdkException extends Exception {
    UnsupportedSdkException(String message) {
        super(message);
    }
}
