/*
 * Stand-in for MPAndroidChart's LineData (2.x API): the x labels (one per x position) and the
 * data sets of a line chart. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /** The number of x positions. */
    public int getXValCount() {
        return xVals.size();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
