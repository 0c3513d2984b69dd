/*
 * Stand-in for MPAndroidChart's LineDataSet (2.x API): entries drawn as straight segments, each in
 * the colour of its start entry. Circles, values, fill, cubic curves and highlighting are not drawn
 * by the stand-in chart (the app turns them all off), so their setters keep nothing.
 * Written for this app, not the library's code.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private List<Integer> colors = new ArrayList<>();
    private float lineWidth = 1f;

    /** The label would name the set in a legend, which this chart does not draw. */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        colors.add(ColorTemplate.getHoloBlue());
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** One colour per entry; the list repeats when it is shorter than the entries. */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** Every set is plotted against the left axis here. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setCircleColor(int color) {
    }

    public void setCircleSize(float size) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawCubic(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }
}
