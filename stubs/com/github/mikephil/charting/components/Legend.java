// Stand-in for MPAndroidChart (components.Legend), written from the app's calls, not the library's code.
package com.github.mikephil.charting.components;

/**
 * The legend below the chart: one coloured square and label per series or stack part.
 */
public class Legend extends ComponentBase {

    private boolean wordWrapEnabled;

    /**
     * Whether entries that do not fit the width go on to a new line.
     */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
