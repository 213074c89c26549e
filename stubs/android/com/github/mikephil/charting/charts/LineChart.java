// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Written from the app's calls only: it keeps what the app sets and draws a plain line chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Draws each data set of its LineData as a line inside the axes: x runs over the entries' range,
 * y over the left axis minimum/maximum where set, else over the data's range. A tap picks the
 * entry nearest in x and tells the listener.
 */
public class LineChart extends View {

    /**
     * Fixed at five evenly spaced grid lines and labels per axis, cutting the raw data range into
     * four equal steps; MPAndroidChart instead picks rounded label intervals from each axis's
     * settings.
     */
    private static final int LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * The stub keeps this object but never draws it, while MPAndroidChart draws an enabled
     * description's text in a corner of the chart.
     */
    private final Description description = new Description();
    private LineData data;
    private boolean highlightPerTapEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private OnChartValueSelectedListener listener;
    /**
     * Used only to skip repeated drag reports for the same entry; unlike the library, no highlight
     * line or marker is ever drawn for it.
     */
    private Entry selected;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    // Plot area of the last drawing (or of the current size); used to map touches to values.
    private float left, top, right, bottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * dp);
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

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        selected = null;
        invalidate();
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** No animation in the stand-in: the chart is simply redrawn. */
    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        invalidate();
    }

    // ---- drawing ----

    private boolean hasEntries() {
        if (data == null) return false;
        for (LineDataSet set : data.getDataSets()) {
            if (!set.getEntries().isEmpty()) return true;
        }
        return false;
    }

    /** {xMin, xMax, yMin, yMax} of what is drawn; the ranges are never empty. */
    private float[] range() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (axisLeft.isAxisMinimumCustom()) yMin = axisLeft.getAxisMinimum();
        if (axisLeft.isAxisMaximumCustom()) yMax = axisLeft.getAxisMaximum();
        if (xMax <= xMin) { xMin -= 1; xMax += 1; }
        if (yMax <= yMin) { yMax = yMin + 1; }
        return new float[] {xMin, xMax, yMin, yMax};
    }

    private void layoutArea() {
        float textH = paint.getTextSize() + 4 * dp;
        float yLabelW = paint.measureText("0000.0") + 4 * dp;
        left = getPaddingLeft() + (axisLeft.isEnabled() ? yLabelW : 8 * dp);
        right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? yLabelW : 8 * dp);
        top = getPaddingTop() + 8 * dp;
        bottom = getHeight() - getPaddingBottom() - 4 * dp;
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += textH; else bottom -= textH;
        }
        if (legend.isEnabled()) bottom -= textH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutArea();
        if (right <= left || bottom <= top) return;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (!hasEntries()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] r = range();
        float textH = paint.getTextSize();

        // Grid lines and labels: LABELS steps along each axis.
        paint.setStrokeWidth(dp);
        for (int i = 0; i < LABELS; i++) {
            float f = i / (float) (LABELS - 1);
            float px = left + f * (right - left);
            float py = bottom - f * (bottom - top);
            float xv = r[0] + f * (r[1] - r[0]);
            float yv = r[2] + f * (r[3] - r[2]);
            if (xAxis.isEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(px, top, px, bottom, paint);
                String label = xAxis.getValueFormatter().getAxisLabel(xv, xAxis);
                if (label != null) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == LABELS - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                    float ty = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - 4 * dp : bottom + textH + 2 * dp;
                    canvas.drawText(label, px, ty, paint);
                }
            }
            if (axisLeft.isEnabled() || axisRight.isEnabled()) {
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
                paint.setColor(Color.DKGRAY);
                String label = axisLeft.getValueFormatter().getAxisLabel(yv, axisLeft);
                if (axisLeft.isEnabled()) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, left - 2 * dp, py + textH / 3, paint);
                }
                if (axisRight.isEnabled()) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, right + 2 * dp, py + textH / 3, paint);
                }
            }
        }

        // The lines, with their circles and value texts when on.
        float legendX = left;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float px = toPx(entries.get(i).getX(), r), py = toPy(entries.get(i).getY(), r);
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = toPx(e.getX(), r), py = toPy(e.getY(), r);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor());
                    canvas.drawCircle(px, py, 3 * dp, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    List<Integer> colors = set.getValueTextColors();
                    paint.setColor(colors == null || colors.isEmpty() ? Color.BLACK : colors.get(i % colors.size()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Values are printed with String.valueOf, so 12 shows as 12.0, whereas
                    // MPAndroidChart formats them through the data set's value formatter.
                    canvas.drawText(String.valueOf(e.getY()), px, py - 5 * dp, paint);
                }
            }
            if (legend.isEnabled() && set.getLabel() != null) {
                paint.setColor(set.getColor());
                paint.setTextAlign(Paint.Align.LEFT);
                float ly = getHeight() - getPaddingBottom() - 4 * dp;
                canvas.drawRect(legendX, ly - textH * 0.8f, legendX + textH * 0.8f, ly, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(set.getLabel(), legendX + textH, ly, paint);
                legendX += textH * 2 + paint.measureText(set.getLabel());
            }
        }
    }

    private float toPx(float x, float[] r) {
        return left + (x - r[0]) / (r[1] - r[0]) * (right - left);
    }

    private float toPy(float y, float[] r) {
        return bottom - (y - r[2]) / (r[3] - r[2]) * (bottom - top);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch here only selects entries; the library's drag-to-pan and pinch-zoom handling is
        // absent in this stub.
        if (!highlightPerTapEnabled && !highlightPerDragEnabled) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (highlightPerDragEnabled && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (highlightPerDragEnabled) select(event.getX(), false);
                return true;
            case MotionEvent.ACTION_UP:
                if (highlightPerTapEnabled) select(event.getX(), true);
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Picks the entry nearest in x to the touched position and tells the listener (a drag only when it changed). */
    private void select(float touchX, boolean always) {
        if (!hasEntries()) return;
        layoutArea();
        float[] r = range();
        float value = right > left ? r[0] + (touchX - left) / (right - left) * (r[1] - r[0]) : r[0];
        Entry best = null;
        int bestSet = 0;
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getEntries()) {
                if (best == null || Math.abs(e.getX() - value) < Math.abs(best.getX() - value)) {
                    best = e;
                    bestSet = s;
                }
            }
        }
        // No path clears the selection, so the listener never gets onNothingSelected, whereas
        // MPAndroidChart unhighlights and calls it when the same value is tapped again.
        if (best == null || (!always && best == selected)) return;
        selected = best;
        if (listener != null) listener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
    }
}
