// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.utils.Highlight;

/** Tapping a label row selects that slice. */
public class PieChart extends Chart<PieData> {

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setDrawHoleEnabled(boolean enabled) {}
    public void setHoleColorTransparent(boolean transparent) {}
    public void setRotationEnabled(boolean enabled) {}

    @Override
    protected void onRowAdded(TextView row, Entry entry) {
        if (entry == null) return;
        row.setOnClickListener(v -> {
            if (listener != null) listener.onValueSelected(entry, 0, new Highlight(entry.getXIndex(), 0));
        });
    }
}
