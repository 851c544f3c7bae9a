// Stand-in for MPAndroidChart (components.AxisBase), written from the app's calls, not the library's code.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * An axis: its range (taken from the data unless set), the step between labels, grid lines and
 * the label formatter.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private float granularity = 1f;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * The smallest step between two labels.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /**
     * The set minimum, or NaN when the data decides.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    /**
     * The set maximum, or NaN when the data decides.
     */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * The label for a value: from the formatter if one is set, else the number itself.
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.getDefault(), "%.2f", value);
    }
}
