/*
 * Holds a public, mutable static limit that starts at 4.
 */
package com.apptimize;

class Defaults {
    public static int DEFAULT_LIMIT = 4;
}
