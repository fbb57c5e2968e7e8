/*
 * Holds a format string and its argument array, with no accessors.
 */
package com.apptimize;

class FormattedMessage {

    private String format;
    private Object[] args;

    public FormattedMessage(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }
}
