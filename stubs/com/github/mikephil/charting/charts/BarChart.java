// Stand-in for MPAndroidChart (charts.BarChart), written from the app's calls, not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * A bar chart: each entry is one bar at its x, its parts stacked from 0 in the data set's colours.
 */
public class BarChart extends Chart<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static float[] parts(BarEntry entry) {
        return entry.getYVals() != null ? entry.getYVals() : new float[]{entry.getY()};
    }

    @Override
    protected float[] getDataRange(BarData data) {
        float[] range = {Float.NaN, Float.NaN, 0, 0};
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                range[0] = Float.isNaN(range[0]) ? entry.getX() : Math.min(range[0], entry.getX());
                range[1] = Float.isNaN(range[1]) ? entry.getX() : Math.max(range[1], entry.getX());
                float base = 0;
                for (float part : parts(entry)) {
                    base += part;
                    range[2] = Math.min(range[2], base);
                    range[3] = Math.max(range[3], base);
                }
            }
        }
        if (Float.isNaN(range[0])) {
            range[0] = 0;
            range[1] = 0;
        }
        return range;
    }

    @Override
    protected float getXOffset(BarData data) {
        // Half a bar's width is always added on each side of the x range, whereas MPAndroidChart
        // adds it only when fit-bars is set and otherwise lets the outer bars be cut at the edges.
        return data.getBarWidth() / 2;
    }

    @Override
    protected void collectLegend(BarData data, List<Integer> colors, List<String> labels) {
        for (BarDataSet set : data.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (stackLabels != null && stackLabels.length > 0) {
                for (int i = 0; i < stackLabels.length; i++) {
                    colors.add(set.getColor(i));
                    labels.add(stackLabels[i]);
                }
            } else if (set.getLabel() != null) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas, BarData data, Paint paint, Paint textPaint) {
        float half = data.getBarWidth() / 2;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                float left = toPixelX(entry.getX() - half);
                float right = toPixelX(entry.getX() + half);
                float[] parts = parts(entry);
                float base = 0;
                for (int i = 0; i < parts.length; i++) {
                    float y1 = toPixelY(base);
                    float y2 = toPixelY(base + parts[i]);
                    base += parts[i];
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(left, Math.min(y1, y2), right, Math.max(y1, y2), paint);
                    if (set.getBarBorderWidth() > 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(set.getBarBorderWidth()));
                        paint.setColor(Color.BLACK);
                        canvas.drawRect(left, Math.min(y1, y2), right, Math.max(y1, y2), paint);
                    }
                }
                // A stacked entry gets one label, its total from getY(), whereas MPAndroidChart
                // labels each stack part.
                if (data.isDrawValuesEnabled()) {
                    float top = Math.min(toPixelY(0), toPixelY(entry.getY()));
                    canvas.drawText(formatValue(entry.getY()), (left + right) / 2, top - dp(2), textPaint);
                }
            }
        }
    }
}
