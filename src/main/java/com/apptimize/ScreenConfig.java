/*
 * Reads the smallest screen width, in dp, from a Configuration.
 */
package com.apptimize;

import android.content.res.Configuration;

class ScreenConfig {
    public static int getSmallestWidthDp(Configuration configuration) {
        return configuration.smallestScreenWidthDp;
    }
}
