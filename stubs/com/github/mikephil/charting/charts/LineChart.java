// Stand-in for MPAndroidChart (charts.LineChart), written from the app's calls, not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * A line chart: one line per data set, through its entries in the given order, in the set's colour.
 */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float[] getDataRange(LineData data) {
        float[] range = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                range[0] = Float.isNaN(range[0]) ? entry.getX() : Math.min(range[0], entry.getX());
                range[1] = Float.isNaN(range[1]) ? entry.getX() : Math.max(range[1], entry.getX());
                range[2] = Float.isNaN(range[2]) ? entry.getY() : Math.min(range[2], entry.getY());
                range[3] = Float.isNaN(range[3]) ? entry.getY() : Math.max(range[3], entry.getY());
            }
        }
        for (int i = 0; i < range.length; i++) {
            if (Float.isNaN(range[i])) {
                range[i] = 0;
            }
        }
        return range;
    }

    @Override
    protected void collectLegend(LineData data, List<Integer> colors, List<String> labels) {
        for (LineDataSet set : data.getDataSets()) {
            if (set.getLabel() != null) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas, LineData data, Paint paint, Paint textPaint) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            float lastX = 0, lastY = 0;
            for (int i = 0; i < entries.size(); i++) {
                float x = toPixelX(entries.get(i).getX());
                float y = toPixelY(entries.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Each curve here puts both control points at the horizontal midpoint between
                    // the two points, unlike MPAndroidChart, which takes its control points from
                    // the neighbouring points and the set's cubic intensity.
                    float middle = (lastX + x) / 2;
                    path.cubicTo(middle, lastY, middle, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);

            for (Entry entry : entries) {
                float x = toPixelX(entry.getX());
                float y = toPixelY(entry.getY());
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(4), paint);
                }
                if (data.isDrawValuesEnabled()) {
                    canvas.drawText(formatValue(entry.getY()), x, y - dp(6), textPaint);
                }
            }
        }
    }
}
