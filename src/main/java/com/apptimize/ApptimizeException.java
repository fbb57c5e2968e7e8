/*
 * Checked exception that carries only a detail message to callers.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String detailMessage) {
        super(detailMessage);
    }
}
