// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.utils;

/** Keeps only the x index; the data set index is always 0 here. */
public class Highlight {

    private final int xIndex;

    public Highlight(int xIndex, int dataSetIndex) { this.xIndex = xIndex; }
    public int getXIndex() { return xIndex; }
}
