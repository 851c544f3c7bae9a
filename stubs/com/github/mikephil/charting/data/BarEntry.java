// Stand-in for MPAndroidChart (data.BarEntry), written from the app's calls, not the library's code.
package com.github.mikephil.charting.data;

/**
 * A stacked bar: its parts are drawn one on top of the other, its y is their sum.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }
}
