/*
 * Draws a round search indicator: a full ring track, plus a 135-degree arc circling a device icon
 * while searching, or a second icon and no arc once stopped. An ObjectAnimator sweeps startAngle,
 * and each update triggers a redraw. onMeasure stores the size that onDraw uses. The first draw
 * schedules start(), while stop() and detaching from the window halt the spin, and the isNone flag
 * they set chooses what onDraw paints.
 */
package com.zendaza.ukfh.widget;

import a.b.c.manager.DimenManager;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zendaza.ukfh.R;

public class SearchBluetoothView extends View {
    private int width, height;
    /**
     * Leading edge of the arc in degrees, clockwise from three o'clock, so -90 puts it at twelve
     * o'clock.
     */
    private float startAngle = -90;

    private Paint trackPaint, progressPaint, bitmapPaint;
    private ObjectAnimator animator;
    private Bitmap connectedBitmap, noneBitmap;

    /**
     * One dp in pixels; used as the stroke width and as the unit for the 150 dp default size.
     */
    private float dp1 = DimenManager.dp2px(getContext(), 1);
    private boolean isInit = true;
    /**
     * True once stop() ran; onDraw then shows the stopped icon without the arc.
     */
    private boolean isNone;

    public SearchBluetoothView(Context context) {
        this(context, null);
    }

    public SearchBluetoothView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBluetoothView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        trackPaint.setColor(getResources().getColor(R.color.textDisabled));
        trackPaint.setStrokeWidth(dp1);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
        progressPaint.setStrokeWidth(dp1);
        progressPaint.setStyle(Paint.Style.STROKE);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        connectedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_shebei_180x180);
        noneBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fault_gray_180x180);

        // Takes the arc through one full turn, from -90 to 270, every 1500 ms with no end. The
        // linear interpolator keeps the speed even, at 240 degrees per second.
        animator = ObjectAnimator.ofFloat(this, "startAngle", -90, 270);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener writes each animated value into the field itself and redraws, so
                // the arc moves on every frame.
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        int measureWidth = widthMeasureSize;
        int measureHeight = heightMeasureSize;
        switch (widthMeasureMode) {
            case MeasureSpec.UNSPECIFIED:  // 0
                // With no limit the view asks for 150 dp; with dp1 = 3 px that is 450 px, but a
                // positive hint of 300 px gives 300 px.
                float width150 = dp1 * 150;
                measureWidth = widthMeasureSize <= 0 ? (int) width150 : (int) Math.min(width150, widthMeasureSize);
                break;
            case MeasureSpec.AT_MOST:  // Integer.MIN_VALUE
                // Caps the width at 150 dp, or smaller if the parent allows less.
                measureWidth = (int) Math.min(dp1 * 150, widthMeasureSize);
                break;
            case MeasureSpec.EXACTLY:  // 1073741824
                break;
            default:
                measureWidth = 0;
                break;
        }
        switch (heightMeasureMode) {
            case MeasureSpec.UNSPECIFIED:  // 0
                float height150 = dp1 * 150;
                measureHeight = heightMeasureSize <= 0 ? (int) height150 : (int) Math.min(height150, heightMeasureSize);
                break;
            case MeasureSpec.AT_MOST:  // Integer.MIN_VALUE
                measureHeight = (int) Math.min(dp1 * 150, heightMeasureSize);
                break;
            case MeasureSpec.EXACTLY:  // 1073741824
                break;
            default:
                measureHeight = 0;
                break;
        }
        // Kept for onDraw; unequal sides make the ring an ellipse, not a circle.
        width = measureWidth;
        height = measureHeight;
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // track
        canvas.drawArc(new RectF(dp1 / 2, dp1 / 2, width - dp1 / 2, height - dp1 / 2), 0, 360, false, trackPaint);
        if (isNone) {  // stopped, nothing found
            // Scales the icon into the middle 60% of the view; for 450 px that is 90 to 360 px on
            // each axis.
            canvas.drawBitmap(noneBitmap, new Rect(0, 0, noneBitmap.getWidth(), noneBitmap.getHeight()),
                    new Rect((int) (width * 0.2f), (int) (height * 0.2f), (int) (width * 0.8f), (int) (height * 0.8f)), bitmapPaint);
        } else {  // searching
            // progress
            canvas.drawArc(new RectF(dp1 / 2, dp1 / 2, width - dp1 / 2, height - dp1 / 2), startAngle, 135, false, progressPaint);
            // device icon
            canvas.drawBitmap(connectedBitmap, new Rect(0, 0, connectedBitmap.getWidth(), connectedBitmap.getHeight()),
                    new Rect((int) (width * 0.2f), (int) (height * 0.2f), (int) (width * 0.8f), (int) (height * 0.8f)), bitmapPaint);
        }

        // The first draw starts the search after 300 ms, unless stop() came first. isInit is
        // cleared at once, so later draws queue no more starts.
        if (isInit) {
            isInit = false;
            // The Handler posts to the thread that draws, so start() later runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delay ends, because stop() may have been called during the
                    // 300 ms.
                    if (!isNone) {
                        start();
                    }
                }
            }, 300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless spin would keep running, and holding this view, once it is off screen.
        super.onDetachedFromWindow();
        stop();
    }

    /**
     * Cancels any running spin first, so each call restarts the sweep at the top and isNone no
     * longer hides the arc.
     */
    public void start() {
        isNone = false;
        if (animator.isStarted()) {
            animator.cancel();
        }
        startAngle = -90;
        invalidate();
        animator.start();
    }

    /**
     * Halts the spin and redraws at once, so the stopped icon replaces the arc right away.
     */
    public void stop() {
        isNone = true;
        if (animator.isStarted()) {
            animator.cancel();
        }
        startAngle = -90;
        invalidate();
    }
}
