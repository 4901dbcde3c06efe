// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet {

    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }
}
