// Stand-in for MPAndroidChart (data.LineData), written from the app's calls, not the library's code.
package com.github.mikephil.charting.data;

/**
 * The data of a line chart.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData() {
    }

    public void addDataSet(LineDataSet dataSet) {
        add(dataSet);
    }
}
