/*
 * Draws a pie chart with one slice per exam, sized by the trial count stored for that exam, and
 * reports a tapped slice to the host activity. onAttach casts the host to OnExamSelectionListener,
 * onCreate reads the exam map from the arguments, and onCreateView builds the entries, labels and
 * chart. Each entry carries its Map.Entry as data, so both the label loop and the selection
 * listener read the exam code from the entry itself.
 */
package com.cytenia.drivingapp.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.cytenia.drivingapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Fragment holds the pie chart showing the over all test
 * related statistics for all the exams attended by the user.
 *
 */
public class OverAllReportFragment extends Fragment {

    private OnExamSelectionListener mCallback;
    private static final String ARG_PASSED_EXAM_TRIALS = "param";
    /**
     * Seven slice colours, applied to the data set in the order given.
     */
    public static final int[] EXAM_COLORS = {
            Color.rgb(51, 138, 62),
            Color.rgb(154, 0, 7),
            Color.rgb(255, 183, 77),
            Color.rgb(53, 194, 209),
            Color.rgb(225, 190, 231),
            Color.rgb(168, 181, 71),
            Color.rgb(188, 170, 164)
    };

    /**
     * Exam code mapped to a trial count; onCreateView reads its size and entries, so it must be
     * set before the view is built.
     */
    private Map<Integer, Integer> passedExamTrials = null;

    /**
     * The map is stored as a Serializable so the framework can restore it when it recreates the
     * fragment.
     */
    public static OverAllReportFragment newInstance(HashMap<Integer, Integer> passedExamTrials) {
        OverAllReportFragment fragment = new OverAllReportFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PASSED_EXAM_TRIALS, passedExamTrials);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment from its
     * arguments.
     */
    public OverAllReportFragment(){}

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        System.gc();
        if (getArguments() != null) {
            passedExamTrials = (HashMap<Integer, Integer>) getArguments().getSerializable(ARG_PASSED_EXAM_TRIALS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_over_all_report, container, false);
        PieChart pieChart = (PieChart) view.findViewById(R.id.pie_chart);

        List<Entry> entries = new ArrayList<>(passedExamTrials.size());
        int i = 0;
        for (Map.Entry<Integer, Integer> examEntry : passedExamTrials.entrySet()) {
            // Slice value is the trial count, x index is the iteration position, and the map entry
            // rides along as data.
            entries.add(new Entry(examEntry.getValue(), i++, examEntry));
        }
        PieDataSet dataset = new PieDataSet(entries, getString(R.string.exams_attended));
        dataset.setValueTextSize(12);
        // Shows each slice value as a whole number inside the trials_passed text, so a value of
        // 3.0 is formatted as 3.
        dataset.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(getString(R.string.trials_passed), (long) value);
            }
        });

        ArrayList<String> labels = new ArrayList<>();
        for (Entry entry : entries) {
            // Labels are built from the same entries list, so label i names the exam of slice i.
            labels.add(String.format(getString(R.string.exams_no), ((Map.Entry<Integer, Integer>)entry.getData()).getKey()));
        }
        PieData data = new PieData(labels, dataset);
        dataset.setColors(EXAM_COLORS);
        pieChart.setDescription(getString(R.string.trial_chart_desc));
        // Text the chart shows when it has no data to draw.
        pieChart.setNoDataText(getString(R.string.error_none_passed));
        pieChart.setDescriptionTextSize(10);
        pieChart.setData(data);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColorTransparent(true);
        pieChart.setRotationEnabled(false);
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int i, Highlight highlight) {
                // Position is the slice's x index and the exam code is the key of the Map.Entry
                // attached to the entry when it was built.
                mCallback.onExamSeleced(entry.getXIndex(), ((Map.Entry<Integer, Integer>)entry.getData()).getKey());
            }

            @Override
            public void onNothingSelected() {}
        });

        pieChart.animateY(2000);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        mCallback = (OnExamSelectionListener) context;
    }

    /**
     * Implemented by the host activity, which onAttach requires by casting the context.
     */
    public interface OnExamSelectionListener {
        // This one will be fired when the user selects a particular exam(Marked by position and code)
        void onExamSeleced(int position, int examCode);
    }

}
