/*
 * Exposes the Android TransactionTooLargeException class object through a public static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionTooLargeHolder {
    // class reference to TransactionTooLargeException
    public static Class<TransactionTooLargeException> transactionTooLargeClass = TransactionTooLargeException.class;
}
