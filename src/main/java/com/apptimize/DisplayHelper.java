/*
 * Fills the caller's Point with the display's full real size through Display.getRealSize.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.Display;

class DisplayHelper {

    public static void getRealSize(Display display, Point out) {
        display.getRealSize(out);
    }
}
