/*
 * Stand-in for MPAndroidChart's XAxis (2.x API). The stand-in LineChart never draws an x axis
 * (the app turns it off and its labels are empty); only the enabled flag exists.
 * Written for this app, not the library's code.
 */
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
