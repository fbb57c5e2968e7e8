package com.apptimize;

/**
 * Marks the class that tracks whether the app is in the foreground.
 */
interface ActivityTracker {
}
