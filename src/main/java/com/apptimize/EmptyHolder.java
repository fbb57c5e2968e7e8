/*
 * Package-private class with no state and only a no-argument constructor.
 */
package com.apptimize;

class EmptyHolder {
    EmptyHolder() {
    }
}
