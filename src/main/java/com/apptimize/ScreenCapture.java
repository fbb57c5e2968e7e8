package com.apptimize;

/**
 * The owner of a screenshot's capture state.
 */
class ScreenCapture {
}
