// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served only by JitPack, not reachable here):
// only the members the app calls, drawing plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

/** Draws the entries of one data set as slices of a circle (with a hole and centre text); a tap selects a slice. */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues = false;
    private CharSequence centerText = "";
    private boolean drawCenterText = true;
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    /**
     * This paint is set up but never drawn with in this stub, whereas MPAndroidChart draws each
     * PieEntry's label on its slice by default.
     */
    private final Paint entryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rotationAngle = 270f;
    /**
     * This flag is stored but never read here: the touch handler below handles taps only, whereas
     * MPAndroidChart spins the pie on a drag when rotation is enabled and lets it coast after a
     * fling.
     */
    private boolean rotationEnabled = true;
    private final RectF circle = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(12f * density());
        entryLabelPaint.setColor(Color.WHITE);
        entryLabelPaint.setTextAlign(Paint.Align.CENTER);
        entryLabelPaint.setTextSize(13f * density());
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextPaint.setTypeface(typeface);
    }

    /** Size in dp. */
    public void setCenterTextSize(float size) {
        centerTextPaint.setTextSize(size * density());
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setEntryLabelColor(int color) {
        entryLabelPaint.setColor(color);
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelPaint.setTextSize(size * density());
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelPaint.setTypeface(typeface);
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    private PieDataSet dataSet() {
        return data == null || data.getDataSetCount() == 0 ? null : data.getDataSet();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = dataSet();
        if (set == null) return;
        float radius = Math.min(content.width(), content.height()) / 2f;
        float cx = content.centerX();
        float cy = content.centerY();
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = set.getYSum();
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        ValueFormatter formatter = data.getValueFormatter();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = total == 0f ? 0f : Math.abs(entry.getValue()) / total * 360f * phaseY;
            paint.setColor(set.getColor(i));
            RectF slice = circle;
            if (isHighlighted(i)) {
                float shift = set.getSelectionShift() * density();
                slice = new RectF(circle.left - shift, circle.top - shift, circle.right + shift, circle.bottom + shift);
            }
            canvas.drawArc(slice, angle, Math.max(0f, sweep - set.getSliceSpace()), true, paint);
            if (set.isDrawValuesEnabled() && sweep > 0f) {
                float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
                String text = formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
                double middle = Math.toRadians(angle + sweep / 2f);
                float labelRadius = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE ? radius * 1.1f : radius * 0.75f;
                textPaint.setTextSize(set.getValueTextSize() * density());
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTypeface(set.getValueTypeface());
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, cx + (float) Math.cos(middle) * labelRadius, cy + (float) Math.sin(middle) * labelRadius, textPaint);
            }
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setAlpha(255);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText.length() > 0) {
            // Lines break only at "\n" here, whereas MPAndroidChart lays the centre text out with
            // a StaticLayout that also wraps it to fit inside the hole.
            String[] lines = centerText.toString().split("\n");
            float lineHeight = centerTextPaint.getTextSize() * 1.2f;
            float y = cy - lineHeight * (lines.length - 1) / 2f + centerTextPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, centerTextPaint);
                y += lineHeight;
            }
        }
    }

    private boolean isHighlighted(int index) {
        if (highlighted == null) return false;
        for (Highlight high : highlighted) if ((int) high.getX() == index) return true;
        return false;
    }

    /** Index of the slice at a point of the view, or -1 (outside the pie or in its hole). */
    public int getIndexForPoint(float x, float y) {
        PieDataSet set = dataSet();
        if (set == null || circle.isEmpty()) return -1;
        float radius = circle.width() / 2f;
        double distance = Math.hypot(x - circle.centerX(), y - circle.centerY());
        if (distance > radius || (drawHole && distance < radius * holeRadius / 100f)) return -1;
        float touchAngle = (float) Math.toDegrees(Math.atan2(y - circle.centerY(), x - circle.centerX()));
        float relative = ((touchAngle - rotationAngle) % 360f + 360f) % 360f;
        float total = set.getYSum();
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = total == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            if (relative >= start && relative < start + sweep) return i;
            start += sweep;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || !isEnabled() || data == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() == MotionEvent.ACTION_UP && isHighlightPerTapEnabled() && data.isHighlightEnabled()) {
            int index = getIndexForPoint(event.getX(), event.getY());
            if (index < 0 || isHighlighted(index)) {
                highlightValue(null, null);
            } else {
                highlightValue(new Highlight(index, 0), dataSet().getEntryForIndex(index));
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
