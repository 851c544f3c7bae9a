// Stand-in for MPAndroidChart (components.XAxis), written from the app's calls, not the library's code.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, with its labels above or below the chart.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
