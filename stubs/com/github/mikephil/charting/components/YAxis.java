// Stand-in for MPAndroidChart (components.YAxis), written from the app's calls, not the library's code.
package com.github.mikephil.charting.components;

/**
 * A vertical axis; inverted, its smallest value is at the top.
 */
public class YAxis extends AxisBase {

    private boolean inverted;

    public void setInverted(boolean enabled) {
        inverted = enabled;
    }

    public boolean isInverted() {
        return inverted;
    }
}
