package com.apptimize;

/**
 * Stand-in for the device checks that keep hooks off known-bad devices: their device lists are not part of this
 * tree, so no device is listed.
 */
final class HookDeviceLists {
    private HookDeviceLists() {
    }

    /** Whether hooks are known to break this device. */
    static boolean breaksHooks() {
        // False on every device, so this check keeps no device off hooks.
        return false;
    }

    /** Whether this device is known to run hooks despite its maker. */
    static boolean runsHooks() {
        // Always false, so no device is let back in.
        return false;
    }
}
