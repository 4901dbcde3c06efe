/*
 * Shows a bar chart of the marks percentage for each trial of one exam, with a title carrying the
 * exam code. newInstance packs the trial map and exam code into the argument bundle, onCreate
 * copies them into fields, and onCreateView inflates the layout and draws the chart and title from
 * those fields. updateTrialValues replaces both fields on a live fragment and redraws. Bar values
 * and x-axis labels come from two separate passes over the same map.
 */
package com.cytenia.drivingapp.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.cytenia.drivingapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Fragment holds the bar chart representing the marks percentage
 * for various trials in an exam.
 *
 */
public class ExamReportFragment extends Fragment {

    /**
     * Argument bundle keys written by newInstance and read back by onCreate.
     */
    private static final String ARG_TRIAL_PERCENT = "param";
    private static final String ARG_EXAM_CODE = "param1";

    /**
     * Trial number mapped to marks percentage; while it is null populateBarChart leaves the chart
     * empty.
     */
    private HashMap<Integer, Double> trialPercent = null;
    int examCode = 0;

    /**
     * A HashMap is Serializable, so it can travel in the argument bundle and be restored when the
     * framework recreates the fragment.
     */
    public static ExamReportFragment newInstance(HashMap<Integer, Double> trialPercent, int examCode) {
        ExamReportFragment fragment = new ExamReportFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRIAL_PERCENT, trialPercent);
        args.putInt(ARG_EXAM_CODE, examCode);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments trialPercent stays null and examCode stays 0.
        if (getArguments() != null) {
            trialPercent =  (HashMap<Integer, Double>) getArguments().getSerializable(ARG_TRIAL_PERCENT);
            examCode = getArguments().getInt(ARG_EXAM_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_exam, container, false);
        populateBarChart(view);
        TextView textView = (TextView) view.findViewById(R.id.exam_code_title);
        textView.setText(String.format(getString(R.string.exams_no_all_trials), examCode));
        return view;
    }

    /**
     * Must run only while the fragment's view exists, since both the chart and the title are
     * looked up through getView().
     */
    public void updateTrialValues(HashMap<Integer, Double> values, int examCode){
        trialPercent = values;
        this.examCode = examCode;
        populateBarChart(getView());
        ((TextView) getView().findViewById(R.id.exam_code_title)).setText(String.format(getString(R.string.exams_no_all_trials), examCode));
    }

    public void populateBarChart(View view) {
        BarChart chart = (BarChart) view.findViewById(R.id.bar_chart);
        // A learner with no trials has no values: the chart keeps its no-data text.
        if (trialPercent == null) {
            return;
        }
        // Both helpers iterate the keySet of the same unchanged HashMap, so they visit keys in the
        // same order and the label at index i belongs to the bar with x index i; if the map
        // iterates keys 1 then 2 with values 80.0 and 65.5, the labels are "Trial 1" and "Trial 2"
        // and the entries are (80.0, 0) and (65.5, 1).
        BarData data = new BarData(getXAxisValues(), getDataSet());
        chart.setData(data);
        chart.setDescription("Marks% received in each trial"); // set the description
        chart.setDescriptionTextSize(10f);
        chart.animateY(2000);
        // Forces a redraw so data replaced by updateTrialValues shows at once.
        chart.invalidate();
    }

    private ArrayList<BarDataSet> getDataSet() {
        ArrayList<BarDataSet> dataSets = new ArrayList<>();

        ArrayList<BarEntry> valueSet = new ArrayList<>();
        int i = 0;
        for (Integer trial : trialPercent.keySet()) {
            Double marksRatio = trialPercent.get(trial);
            // The x index is the position in iteration order, not the trial number, which only
            // appears in the label.
            BarEntry barEntry = new BarEntry(marksRatio.floatValue(),i++);
            valueSet.add(barEntry);
        }

        // All bars go into a single data set, coloured from the library's preset colour list.
        BarDataSet barDataSet = new BarDataSet(valueSet, "Trials");
        barDataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSets.add(barDataSet);
        return dataSets;
    }

    private ArrayList<String> getXAxisValues() {
        ArrayList<String> xAxis = new ArrayList<>();
        for (Integer trial : trialPercent.keySet()) {
            xAxis.add("Trial " + trial);
        }
        return xAxis;
    }
}
