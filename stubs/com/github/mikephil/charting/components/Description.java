// Stand-in for MPAndroidChart (components.Description), written from the app's calls, not the library's code.
package com.github.mikephil.charting.components;

/**
 * The chart's description; the app only removes it.
 */
public class Description extends ComponentBase {
}
