// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

public class PieDataSet extends DataSet {

    public PieDataSet(List<Entry> yVals, String label) { super(yVals, label); }
    public void setValueTextSize(float size) {}
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
