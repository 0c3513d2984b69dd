/*
 * Stand-in for MPAndroidChart's ColorTemplate (2.x API): only the member this app calls.
 * Written for this app, not the library's code.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** Android's holo light blue, #33B5E5. */
    public static int getHoloBlue() {
        return Color.rgb(0x33, 0xB5, 0xE5);
    }
}
