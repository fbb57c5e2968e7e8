/*
 * A parameter map that always holds the given error code under a fixed key.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorParams extends HashMap<String, Object> {

    final String errorCode;

    private static final String errorCodeKey =  "";

    ErrorParams(String errorCode) {
        this.errorCode = errorCode;
        put(errorCodeKey, this.errorCode);
    }
}
