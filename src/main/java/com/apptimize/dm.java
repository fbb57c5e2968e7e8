package com.apptimize;

/**
 * Build switches of the hook bootstrap: skip hooks on ART (c) and the engine's call-limit setting (m).
 */
final class dm {
    static boolean c;
    static boolean m;

    private dm() {
    }
}
