package com.apptimize;

/**
 * Stand-in for the device checks that keep hooks off known-bad devices: their device lists are not part of this
 * tree, so no device is listed.
 */
final class u {
    private u() {
    }

    /** Whether hooks are known to break this device. */
    static boolean a() {
        return false;
    }

    /** Whether this device is known to run hooks despite its maker. */
    static boolean d() {
        return false;
    }
}
