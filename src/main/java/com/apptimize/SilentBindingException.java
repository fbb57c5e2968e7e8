package com.apptimize;

/**
 * A view property that is not available on a view (wrong class or no such accessor); logged only when verbose.
 */
class SilentBindingException extends BindingException {
    SilentBindingException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the property unavailable.
     */
    SilentBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
