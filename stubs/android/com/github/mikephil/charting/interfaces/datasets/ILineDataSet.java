/*
 * Stand-in for MPAndroidChart's ILineDataSet (2.x API): what the stand-in LineChart reads from a
 * data set. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** The colour of the segment from entry {@code index} to the next one. */
    int getColor(int index);

    /** Line width in dp. */
    float getLineWidth();
}
