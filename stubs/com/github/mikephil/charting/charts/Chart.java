// Stand-in for MPAndroidChart (charts.Chart), written from the app's calls, not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A chart view that keeps its data and settings and draws them plainly: the data against the
 * left axis, axis labels, optional grid lines and a legend at the bottom. It has no animation
 * and does not react to touch.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final Legend legend = new Legend();
    private Description description = new Description();
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Null removes the description.
     */
    public void setDescription(Description description) {
        // The description is only kept here; onDraw never draws it, while MPAndroidChart draws an
        // enabled description's text in a corner of the chart.
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * {xMin, xMax, yMin, yMax} of the data.
     */
    protected abstract float[] getDataRange(T data);

    /**
     * Room left and right of the x range, in x units, for marks wider than a point.
     */
    protected float getXOffset(T data) {
        return 0;
    }

    /**
     * The legend's colours and labels.
     */
    protected abstract void collectLegend(T data, List<Integer> colors, List<String> labels);

    protected abstract void drawData(Canvas canvas, T data, Paint paint, Paint textPaint);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float toPixelY(float y) {
        float fraction = (y - yMin) / (yMax - yMin);
        return axisLeft.isInverted() ? content.top + fraction * content.height()
                : content.bottom - fraction * content.height();
    }

    protected static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    private static float pick(float set, float fromData) {
        return Float.isNaN(set) ? fromData : set;
    }

    /** the step between labels: the granularity, or a multiple of it for at most 10 labels */
    private static float labelStep(AxisBase axis, float min, float max) {
        float granularity = axis.getGranularity() > 0 ? axis.getGranularity() : 1f;
        return granularity * Math.max(1, (float) Math.ceil((max - min) / granularity / 10));
    }

    private static List<Float> labelValues(AxisBase axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        float step = labelStep(axis, min, max);
        for (float v = (float) Math.ceil(min / step) * step; v <= max + step / 1000; v += step) {
            values.add(v);
        }
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while MPAndroidChart draws its no-data text in the
        // middle of the view.
        if (data == null) {
            return;
        }
        textPaint.setTextSize(dp(11));
        textPaint.setColor(0xFF444444);
        float lineHeight = textPaint.getFontSpacing();
        float pad = dp(8);

        float[] range = getDataRange(data);
        float offset = getXOffset(data);
        xMin = pick(xAxis.getAxisMinimum(), range[0]) - offset;
        xMax = pick(xAxis.getAxisMaximum(), range[1]) + offset;
        // The y range is the data's range or the axis's set bounds, with no margin, whereas
        // MPAndroidChart's automatic range adds the y axis's top and bottom space, 10% each by
        // default.
        yMin = pick(axisLeft.getAxisMinimum(), range[2]);
        yMax = pick(axisLeft.getAxisMaximum(), range[3]);
        if (!(xMax > xMin)) {
            xMax = xMin + 1;
        }
        if (!(yMax > yMin)) {
            yMax = yMin + 1;
        }
        float rightMin = pick(axisRight.getAxisMinimum(), yMin);
        float rightMax = pick(axisRight.getAxisMaximum(), yMax);

        List<Integer> legendColors = new ArrayList<>();
        List<String> legendLabels = new ArrayList<>();
        collectLegend(data, legendColors, legendLabels);
        float legendHeight = legend.isEnabled() && !legendLabels.isEmpty()
                ? drawLegend(null, legendColors, legendLabels, 0) * lineHeight + pad : 0;

        float leftWidth = axisLeft.isEnabled() ? labelWidth(axisLeft, yMin, yMax) + dp(4) : 0;
        float rightWidth = axisRight.isEnabled() ? labelWidth(axisRight, rightMin, rightMax) + dp(4) : 0;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xLabels = xAxis.isEnabled() ? lineHeight : 0;
        content.set(getPaddingLeft() + pad + leftWidth,
                getPaddingTop() + pad + (xBottom ? lineHeight / 2 : xLabels),
                getWidth() - getPaddingRight() - pad - rightWidth,
                getHeight() - getPaddingBottom() - pad - legendHeight - (xBottom ? xLabels : 0));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (xAxis.isEnabled()) {
            List<Float> values = labelValues(xAxis, xMin + offset, xMax - offset);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (float v : values) {
                float x = toPixelX(v);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(0xFFDDDDDD);
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                }
                canvas.drawText(xAxis.getFormattedLabel(v), x,
                        xBottom ? content.bottom + lineHeight : content.top - dp(4), textPaint);
            }
            paint.setColor(0xFF888888);
            float axisY = xBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, axisY, content.right, axisY, paint);
        }
        if (axisLeft.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (float v : labelValues(axisLeft, yMin, yMax)) {
                float y = toPixelY(v);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(0xFFDDDDDD);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
                canvas.drawText(axisLeft.getFormattedLabel(v), content.left - dp(4), y + lineHeight / 3, textPaint);
            }
            paint.setColor(0xFF888888);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (float v : labelValues(axisRight, rightMin, rightMax)) {
                float fraction = (v - rightMin) / (rightMax - rightMin);
                float y = axisRight.isInverted() ? content.top + fraction * content.height()
                        : content.bottom - fraction * content.height();
                canvas.drawText(axisRight.getFormattedLabel(v), content.right + dp(4), y + lineHeight / 3, textPaint);
            }
            paint.setColor(0xFF888888);
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }

        canvas.save();
        canvas.clipRect(content.left, content.top - lineHeight, content.right, content.bottom);
        textPaint.setTextAlign(Paint.Align.CENTER);
        drawData(canvas, data, paint, textPaint);
        canvas.restore();

        if (legendHeight > 0) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            drawLegend(canvas, legendColors, legendLabels, getHeight() - getPaddingBottom() - legendHeight + pad);
        }
    }

    private float labelWidth(AxisBase axis, float min, float max) {
        float width = 0;
        for (float v : labelValues(axis, min, max)) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return width;
    }

    /**
     * Lays out the legend from top, drawing it when canvas is not null.
     *
     * @return the number of lines
     */
    private int drawLegend(Canvas canvas, List<Integer> colors, List<String> labels, float top) {
        float lineHeight = textPaint.getFontSpacing();
        float box = textPaint.getTextSize() * 0.8f;
        float gap = dp(6);
        float left = getPaddingLeft() + dp(8);
        float right = getWidth() - getPaddingRight() - dp(8);
        float x = left;
        int lines = 1;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            float width = box + gap / 2 + textPaint.measureText(label);
            if (legend.isWordWrapEnabled() && x > left && x + width > right) {
                x = left;
                lines++;
            }
            if (canvas != null) {
                float baseline = top + (lines - 1) * lineHeight + box;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colors.get(i));
                canvas.drawRect(x, baseline - box, x + box, baseline, paint);
                canvas.drawText(label, x + box + gap / 2, baseline, textPaint);
            }
            x += width + gap * 2;
        }
        return lines;
    }
}
