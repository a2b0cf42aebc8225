// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack, not reachable here):
// only the members the app calls, drawing plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/** A chart with x and y axes: draws the grid, the axis labels and limit lines around its data. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground = false;
    private int gridBackgroundColor = 0xFFF0F0F0;
    /**
     * pinchZoom, scaleEnabled, dragEnabled and doubleTapToZoom are only stored in this stub. It
     * handles no touches, so the chart never zooms or drags, unlike the library.
     */
    private boolean pinchZoom = false;
    private boolean scaleEnabled = true;
    private boolean drawBorders = false;
    private boolean dragEnabled = true;
    private boolean doubleTapToZoom = true;
    protected float xMin, xMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoom;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    /** Space on each side of the x range (half a bar for bar charts). */
    protected float xSpace() {
        return 0f;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (data == null) return;
        xMin = data.getXMin() - xSpace();
        xMax = data.getXMax() + xSpace();
        if (xMax <= xMin) xMax = xMin + 1f;
        // Both axes span 0 to the overall y maximum here. The library takes each axis's range from
        // the data sets plotted against that axis.
        axisLeft.calculate(0f, data.getYMax());
        axisRight.calculate(0f, data.getYMax());
        xAxis.calculate(xMin, xMax);
    }

    /** Screen y of a value on the left axis (the axis the data is plotted against). */
    protected float yToPixel(float y, RectF content) {
        // This stub always places values against the left axis, while the library maps each data
        // set to the axis it depends on.
        float min = axisLeft.getAxisMinimum();
        float max = axisLeft.getAxisMaximum();
        float range = max > min ? max - min : 1f;
        return content.bottom - (y - min) / range * content.height();
    }

    protected float xToPixel(float x, RectF content) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        float d = density();
        // Fixed 40 dp and 20 dp margins are reserved for labels here, whereas the library measures
        // the label text to size these offsets.
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) content.right -= 40f * d;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) content.left += 40f * d;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) content.bottom -= 20f * d;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, content, axisLeft, content.left);
        drawYAxis(canvas, content, axisRight, content.right);
        drawXAxis(canvas, content);
        drawData(canvas, content);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF000000);
            canvas.drawRect(content, paint);
        }
    }

    private void drawYAxis(Canvas canvas, RectF content, YAxis axis, float x) {
        if (!axis.isEnabled()) return;
        float d = density();
        int count = axis.getLabelCount();
        float min = axis.getAxisMinimum();
        float step = (axis.getAxisMaximum() - min) / (count - 1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(axis.getGridDash() == null ? null
                : new DashPathEffect(new float[]{axis.getGridDash()[0] * d, axis.getGridDash()[1] * d}, axis.getGridDash()[2]));
        textPaint.setTextSize(axis.getTextSize() * d);
        textPaint.setColor(axis.getTextColor());
        textPaint.setTypeface(axis.getTypeface());
        boolean right = axis.getAxisDependency() == YAxis.AxisDependency.RIGHT;
        textPaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            if (i == count - 1 && !axis.isDrawTopYLabelEntryEnabled()) break;
            float value = min + step * i;
            float y = content.bottom - (value - min) / (axis.getAxisMaximum() - min) * content.height();
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                paint.setStrokeWidth(axis.getGridLineWidth() * d);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                String label = axis.getValueFormatter().getFormattedValue(value);
                float offset = axis.getXOffset() * d;
                canvas.drawText(label == null ? "" : label, right ? x + offset : x - offset, y, textPaint);
            }
        }
        paint.setPathEffect(null);
        for (LimitLine line : axis.getLimitLines()) {
            float y = content.bottom - (line.getLimit() - min) / (axis.getAxisMaximum() - min) * content.height();
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * d);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!xAxis.isEnabled()) return;
        float d = density();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(xAxis.getGridColor());
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        if (!xAxis.isDrawLabelsEnabled()) return;
        textPaint.setTextSize(xAxis.getTextSize() * d);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float step = Math.max(xAxis.getGranularity(), 1f);
        for (float x = (float) Math.ceil(xMin); x <= xMax; x += step) {
            String label = xAxis.getValueFormatter().getFormattedValue(x);
            canvas.drawText(label == null ? "" : label, xToPixel(x, content), content.bottom + 16f * d, textPaint);
        }
    }

    /** Draws the data sets. */
    protected abstract void drawData(Canvas canvas, RectF content);
}
