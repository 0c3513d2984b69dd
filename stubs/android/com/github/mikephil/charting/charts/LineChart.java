/*
 * Stand-in for MPAndroidChart's LineChart (2.x API): a plain line chart view with the members this
 * app calls. It draws the data sets as straight segments (each in the colour of its start entry,
 * so transparent entries hide gaps) against the left axis range, in the content area left by the
 * viewport offsets, over at most the visible x range; a horizontal drag moves that window when the
 * data is wider. It draws the left axis labels/lines, the grid background and the description
 * when enabled, and the no-data text when there is no data. It never zooms, highlights, flings
 * or draws a legend, x axis or right axis. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private LineData data;
    private String description = "";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription = "";
    private boolean dragEnabled = true;
    private boolean drawGridBackground = true;
    /** The widest x range shown at once; NaN shows all x positions. */
    private volatile float visibleXRangeMax = Float.NaN;
    private final float[] offsets = new float[4];
    /** The first visible x position, moved by dragging. */
    private float firstX;
    private float lastTouchX;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1f));
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** A second line drawn under the no-data text. */
    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** No fling here: a drag stops where the finger stops. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** This chart never zooms. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** This chart never zooms. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** This chart never zooms. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart never highlights values. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** A light grey fill of the content area, on by default. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public Legend getLegend() {
        return legend;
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

    /**
     * At most {@code maxXRange} x units are shown at once, starting at the first x position; the
     * rest is reached by dragging. The minimum only limits zooming, which this chart doesn't do.
     * Takes effect at the next draw, so it may be called before or after setData.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMax = maxXRange;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    /** The data last set, or null. */
    public LineData getData() {
        return data;
    }

    /** Left, top, right and bottom space in pixels between the view's edges and the plotted lines. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets[0] = left;
        offsets[1] = top;
        offsets[2] = right;
        offsets[3] = bottom;
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private float deltaX() {
        return Math.max(1f, data.getXValCount() - 1);
    }

    private float visibleRange() {
        float max = visibleXRangeMax;
        return Float.isNaN(max) || max <= 0 ? deltaX() : Math.min(deltaX(), max);
    }

    private float clampFirstX(float x) {
        return Math.max(0f, Math.min(x, deltaX() - visibleRange()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            drawNoData(canvas);
            return;
        }
        RectF content = new RectF(offsets[0], offsets[1], getWidth() - offsets[2], getHeight() - offsets[3]);
        if (drawGridBackground) {
            gridPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, gridPaint);
        }

        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                dataMin = Math.min(dataMin, set.getEntryForIndex(i).getVal());
                dataMax = Math.max(dataMax, set.getEntryForIndex(i).getVal());
            }
        }
        float yMin = axisLeft.getAxisMinimum(dataMin);
        float yMax = axisLeft.getAxisMaximum(dataMax);
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        if (axisLeft.isEnabled()) {
            drawAxis(canvas, content, yMin, yMax);
        }

        float first = clampFirstX(firstX);
        float visible = visibleRange();
        float scaleX = content.width() / visible;
        float scaleY = content.height() / (yMax - yMin);
        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : data.getDataSets()) {
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            for (int i = 0; i + 1 < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i);
                Entry b = set.getEntryForIndex(i + 1);
                int color = set.getColor(i);
                if (Color.alpha(color) == 0 || b.getXIndex() < first || a.getXIndex() > first + visible) {
                    continue;
                }
                linePaint.setColor(color);
                canvas.drawLine(content.left + (a.getXIndex() - first) * scaleX,
                        content.bottom - (a.getVal() - yMin) * scaleY,
                        content.left + (b.getXIndex() - first) * scaleX,
                        content.bottom - (b.getVal() - yMin) * scaleY, linePaint);
            }
        }
        canvas.restore();

        if (description != null && !description.isEmpty()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(sp(9f));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right - dp(4f), content.bottom - dp(4f), textPaint);
        }
    }

    /** Grid lines and labels at evenly spaced values from min to max, and the axis line. */
    private void drawAxis(Canvas canvas, RectF content, float yMin, float yMax) {
        int count = axisLeft.getLabelCount();
        gridPaint.setColor(Color.GRAY);
        textPaint.setColor(axisLeft.getTextColor());
        textPaint.setTextSize(sp(10f));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float centre = -(textPaint.ascent() + textPaint.descent()) / 2f;
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = content.bottom - content.height() * i / (count - 1);
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(axisLeft.getFormattedLabel(value), content.left - dp(4f), y + centre, textPaint);
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, gridPaint);
        }
    }

    private void drawNoData(Canvas canvas) {
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(sp(12f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if (noDataText != null && !noDataText.isEmpty()) {
            canvas.drawText(noDataText, x, y, textPaint);
        }
        if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
            canvas.drawText(noDataTextDescription, x, y + textPaint.getFontSpacing(), textPaint);
        }
    }

    /** With dragging on and more x positions than fit, a horizontal drag moves the visible window. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled || !hasEntries() || visibleRange() >= deltaX()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float width = getWidth() - offsets[0] - offsets[2];
                if (width > 0) {
                    firstX = clampFirstX(clampFirstX(firstX) - (event.getX() - lastTouchX) * visibleRange() / width);
                }
                lastTouchX = event.getX();
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
