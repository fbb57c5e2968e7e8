package com.apptimize;

/**
 * One of the hidden hook-engine jars, held as blanked encoded strings: each part gives nothing here.
 */
final class a5 {
    private a5() {
    }

    static String a() {
        return "";
    }

    static String b() {
        return "";
    }

    static String c() {
        return "";
    }

    static String d() {
        return "";
    }
}
