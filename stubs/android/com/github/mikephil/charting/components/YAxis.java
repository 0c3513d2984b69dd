/*
 * Stand-in for MPAndroidChart's YAxis (2.x API): range, labels and lines of a value axis as the
 * stand-in LineChart draws them. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends ComponentBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private int textColor = Color.BLACK;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private boolean startAtZero = true;
    private float customMin = Float.NaN;
    private float customMax = Float.NaN;
    private int labelCount = 6;
    private YAxisValueFormatter formatter;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Without a set minimum, true starts the axis at 0 instead of at the smallest value. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    /**
     * Labels are always spread evenly from the axis minimum to its maximum, both included, so
     * {@code force} changes nothing here.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return formatter != null ? formatter.getFormattedValue(value, this) : String.valueOf(value);
    }

    /** The set minimum, else 0 or the data minimum (see {@link #setStartAtZero}). */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(customMin)) {
            return customMin;
        }
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The set maximum, else the data maximum. */
    public float getAxisMaximum(float dataMax) {
        return Float.isNaN(customMax) ? dataMax : customMax;
    }
}
