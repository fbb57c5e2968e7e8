/*
 * Public type that adds nothing of its own and takes all behavior from DefaultSettingsTyped.
 */
package com.apptimize;

public class DefaultSettings extends DefaultSettingsTyped {
}
