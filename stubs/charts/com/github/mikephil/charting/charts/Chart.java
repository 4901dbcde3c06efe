// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Shows the chart as text: one row per x label ("label: value"), or the no-data text when there
 * are no entries, then the description. Styling-only setters do nothing.
 */
public abstract class Chart<D extends ChartData> extends LinearLayout {

    protected D data;
    protected String description = "";
    protected float descriptionTextSize = 9f;
    protected String noDataText = "No chart data available.";
    protected OnChartValueSelectedListener listener;

    public Chart(Context context) { this(context, null); }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rebuild();
    }

    public void setData(D data) { this.data = data; rebuild(); }
    public void setDescription(String description) { this.description = description; rebuild(); }
    public void setDescriptionTextSize(float size) { descriptionTextSize = size; rebuild(); }
    public void setNoDataText(String text) { noDataText = text; rebuild(); }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void animateY(int durationMillis) {}

    /** Called for each label row with the first entry at that x index, or null. */
    protected void onRowAdded(TextView row, Entry entry) {}

    private void rebuild() {
        removeAllViews();
        if (data == null || data.getEntryCount() == 0) {
            addText(noDataText);
        } else {
            List<String> xVals = data.getXVals();
            for (int x = 0; x < xVals.size(); x++) {
                StringBuilder values = new StringBuilder();
                Entry first = null;
                for (DataSet set : data.getDataSets()) {
                    for (Entry e : set.getEntries()) {
                        if (e.getXIndex() != x) continue;
                        if (first == null) first = e;
                        if (values.length() > 0) values.append(", ");
                        values.append(set.getFormattedValue(e.getVal()));
                    }
                }
                onRowAdded(addText(xVals.get(x) + ": " + values), first);
            }
        }
        if (description != null && !description.isEmpty()) {
            addText(description).setTextSize(descriptionTextSize);
        }
    }

    private TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        addView(view);
        return view;
    }
}
