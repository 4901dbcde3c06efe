// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) { super(xVals, dataSets); }
}
