/*
 * Stand-in for MPAndroidChart's Legend (2.x API). The stand-in LineChart never draws a legend
 * (the app turns it off); only the enabled flag exists. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
