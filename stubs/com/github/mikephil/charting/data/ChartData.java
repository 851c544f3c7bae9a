// Stand-in for MPAndroidChart (data.ChartData), written from the app's calls, not the library's code.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a chart.
 */
public abstract class ChartData<S extends DataSet<?>> {

    private final List<S> dataSets = new ArrayList<>();
    private boolean drawValues = true;

    void add(S dataSet) {
        dataSets.add(dataSet);
    }

    public List<S> getDataSets() {
        return dataSets;
    }

    /**
     * Whether each entry's value is written beside it.
     */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
