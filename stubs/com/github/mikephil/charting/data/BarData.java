// Stand-in for MPAndroidChart (data.BarData), written from the app's calls, not the library's code.
package com.github.mikephil.charting.data;

/**
 * The data of a bar chart.
 */
public class BarData extends ChartData<BarDataSet> {

    private float barWidth = 0.8f;

    public BarData(BarDataSet... dataSets) {
        for (BarDataSet dataSet : dataSets) {
            add(dataSet);
        }
    }

    /**
     * The width of a bar in x units.
     */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
