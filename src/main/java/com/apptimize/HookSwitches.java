package com.apptimize;

/**
 * Build switches of the hook bootstrap: skip hooks on ART and the engine's call-limit setting.
 */
final class HookSwitches {
    /**
     * Both are false until some code assigns them.
     */
    static boolean skipOnArt;
    static boolean callLimitEnabled;

    private HookSwitches() {
    }
}
