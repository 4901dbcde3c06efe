// Stand-in for the MPAndroidChart library (which no registry here serves), with only the members the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(211, 47, 47), Color.rgb(255, 160, 0), Color.rgb(56, 142, 60),
            Color.rgb(25, 118, 210), Color.rgb(123, 31, 162)
    };
}
