/*
 * Holds mutable capture settings tied to one ScreenCapture owner: an output buffer, a bounds
 * rectangle, an enabled flag that starts false, and a scale that starts at 1.0.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {
    final ScreenCapture owner;

    public ByteArrayOutputStream buffer;
    public boolean enabled;
    public double scale;
    public static int instanceCount = 0;
    public Rect bounds;

    public CaptureState(ScreenCapture owner) {
        this.owner = owner;
        this.enabled = false;
        this.scale = 1.0;
    }
}
