/*
 * Returns a new DefaultProvider as the ProviderInterface on each call.
 */
package com.apptimize;

public class ProviderFactory extends Object {
    public static ProviderInterface createProvider() {
        return new DefaultProvider();
    }
}
