// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData {

    private final List<String> xVals;
    private final List<? extends DataSet> dataSets;

    protected ChartData(List<String> xVals, List<? extends DataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() { return xVals; }
    public List<? extends DataSet> getDataSets() { return dataSets; }

    public int getEntryCount() {
        int count = 0;
        for (DataSet set : dataSets) count += set.getEntries().size();
        return count;
    }
}
