package com.apptimize;

/**
 * The base of DefaultSettings; it holds nothing.
 */
class DefaultSettingsTyped {
}
