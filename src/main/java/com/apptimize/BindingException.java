package com.apptimize;

/**
 * A view property could not be read or written.
 */
class BindingException extends Exception {
    /**
     * A checked exception, so every caller must handle or declare the failure.
     */
    BindingException(String message) {
        super(message);
    }

    BindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
