// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/** Keeps the entries and the value formatter; the label and colors only style. */
public abstract class DataSet {

    private final List<? extends Entry> yVals;
    protected ValueFormatter valueFormatter;

    protected DataSet(List<? extends Entry> yVals, String label) { this.yVals = yVals; }
    public List<? extends Entry> getEntries() { return yVals; }
    public void setColors(int[] colors) {}

    /** The formatter's text when one is set, else the plain number. */
    public String getFormattedValue(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }
}
