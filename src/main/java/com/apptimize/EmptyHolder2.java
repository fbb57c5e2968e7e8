/*
 * Declares a package-private class with no fields or methods, so it holds no state and has no
 * behaviour.
 */
package com.apptimize;

class EmptyHolder2 {
}
