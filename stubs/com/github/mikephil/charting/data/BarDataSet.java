// Stand-in for MPAndroidChart (data.BarDataSet), written from the app's calls, not the library's code.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A series of (stacked) bars; the parts of a stack take the colours in order.
 */
public class BarDataSet extends DataSet<BarEntry> {

    private float barBorderWidth;
    private String[] stackLabels;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * The width in dp of the line around each bar part; 0 draws none.
     */
    public void setBarBorderWidth(float width) {
        barBorderWidth = width;
    }

    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    /**
     * The legend labels of the stack parts.
     */
    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public String[] getStackLabels() {
        return stackLabels;
    }
}
