/*
 * Immutable pair of a name and a value, both set by the constructor.
 */
package com.apptimize;

public class AppInfo {
    public final String value;
    public final String name;

    public AppInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
