package com.apptimize;

import android.os.Build;

import java.util.Arrays;

/**
 * The device's processor families, which choose the hook-engine jar.
 */
final class DeviceAbis {
    private DeviceAbis() {
    }

    private static boolean supports(String abi) {
        // Tests membership only, not preference order, so one device may pass several of these
        // checks.
        return Arrays.asList(Build.SUPPORTED_ABIS).contains(abi);
    }

    /** 32-bit x86. */
    static boolean hasX86() {
        return supports("x86");
    }

    /** 64-bit x86. */
    static boolean hasX86_64() {
        return supports("x86_64");
    }

    /** 32-bit ARM. */
    static boolean hasArm() {
        // Only armeabi-v7a counts as 32-bit ARM; plain armeabi does not match.
        return supports("armeabi-v7a");
    }

    /** 64-bit ARM. */
    static boolean hasArm64() {
        return supports("arm64-v8a");
    }

    /** The device's processor families, for error reports. */
    static String describe() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
