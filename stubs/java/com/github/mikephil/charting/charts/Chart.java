// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack, not reachable here):
// only the members the app calls, drawing plainly.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** Base of the charts: holds the data, draws "no data" text or the data, animates and highlights. */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T data;
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Highlight[] highlighted;
    protected OnChartValueSelectedListener selectionListener;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected float extraLeft, extraTop, extraRight, extraBottom;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private int maxVisibleValueCount = 100;
    private ValueAnimator animator;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The no-data text is black in this stub, whereas MPAndroidChart paints it orange by
        // default.
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12f * density());
    }

    protected float density() {
        return getResources().getDisplayMetrics().density;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
        invalidate();
    }

    /** Recomputes what depends on the data (ranges, offsets). */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    public void clearValues() {
        if (data != null) data.getDataSets().clear();
        notifyDataSetChanged();
        invalidate();
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /**
     * This stub only cancels the running animation here, while MPAndroidChart's version clears its
     * queue of pending viewport jobs and leaves animations alone.
     */
    public void clearAllViewportJobs() {
        if (animator != null) animator.cancel();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTap;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    /**
     * The value is stored as given and never used by this stub, whereas MPAndroidChart clamps it
     * (below 0 becomes 0, 1 or more becomes 0.999) and applies it to fling deceleration.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public int getMaxVisibleValueCount() {
        return maxVisibleValueCount;
    }

    /** Extra space around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Highlights one value (null for none) and tells the listener. */
    protected void highlightValue(Highlight high, Entry entry) {
        if (high == null || entry == null) {
            highlighted = null;
            if (selectionListener != null) selectionListener.onNothingSelected();
        } else {
            highlighted = new Highlight[]{high};
            if (selectionListener != null) selectionListener.onValueSelected(entry, high);
        }
        invalidate();
    }

    public void animateX(int durationMillis) {
        animate(durationMillis, Easing.Linear, true);
    }

    public void animateY(int durationMillis) {
        animate(durationMillis, Easing.Linear, false);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animate(durationMillis, easing, false);
    }

    private void animate(int durationMillis, Easing.EasingFunction easing, boolean horizontal) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing::getInterpolation);
        animator.addUpdateListener(animation -> {
            float phase = (float) animation.getAnimatedValue();
            if (horizontal) phaseX = phase; else phaseY = phase;
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        float d = density();
        RectF content = new RectF(getPaddingLeft() + extraLeft * d, getPaddingTop() + extraTop * d,
                getWidth() - getPaddingRight() - extraRight * d, getHeight() - getPaddingBottom() - extraBottom * d);
        drawChart(canvas, content);
    }

    /** Draws the data inside the given area. */
    protected abstract void drawChart(Canvas canvas, RectF content);
}
