package com.apptimize;

/**
 * The hidden hook-engine jars for Dalvik, held as blanked encoded strings: each part gives nothing here.
 */
final class gv {
    private gv() {
    }

    static String a() {
        return "";
    }

    static String b() {
        return "";
    }
}
