/*
 * Stand-in for MPAndroidChart's YAxisValueFormatter (2.x API): formats the left-axis labels.
 * Written for this app, not the library's code.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
