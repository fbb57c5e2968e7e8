package com.apptimize;

/**
 * Why the config snapshot changed: applied in this process (LOCAL) or received from the other process (REMOTE).
 */
enum ChangeType {
    LOCAL,
    REMOTE
}
