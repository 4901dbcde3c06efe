// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) { super(val, xIndex, null); }
}
