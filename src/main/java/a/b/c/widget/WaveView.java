package a.b.c.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water with a moving wave inside a circle, with a border ring. Animate it through the float
 * property "waveShiftRatio" (0 to 1 moves the wave by one wavelength).
 */
public class WaveView extends View {

    private static final int FRONT_WAVE_COLOR = Color.parseColor("#80FF4081");
    private static final int BEHIND_WAVE_COLOR = Color.parseColor("#40FF4081");
    /** Wave height as a part of the view's size. */
    private static final float AMPLITUDE_RATIO = 0.05f;

    private float mWaterLevelRatio = 0.5f;
    private float mWaveShiftRatio = 0f;
    private int mBorderWidth = 0;

    private final Paint mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBehindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final Path mWavePath = new Path();

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrontPaint.setStyle(Paint.Style.FILL);
        mFrontPaint.setColor(FRONT_WAVE_COLOR);
        mBehindPaint.setStyle(Paint.Style.FILL);
        mBehindPaint.setColor(BEHIND_WAVE_COLOR);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * How full the circle is, 0 (empty) to 1 (full).
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    /**
     * The border ring: width in pixels and colour.
     */
    public void setBorder(int width, int color) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    /**
     * The horizontal position of the wave, as a part of its wavelength.
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f;
        float innerRadius = Math.max(0, radius - mBorderWidth);

        canvas.save();
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, innerRadius, Path.Direction.CW);
        canvas.clipPath(mClipPath);
        // The wave behind runs half a wavelength ahead of the front one.
        drawWave(canvas, cx, cy, radius, mWaveShiftRatio + 0.5f, mBehindPaint);
        drawWave(canvas, cx, cy, radius, mWaveShiftRatio, mFrontPaint);
        canvas.restore();

        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private void drawWave(Canvas canvas, float cx, float cy, float radius, float shift, Paint paint) {
        float left = cx - radius;
        float right = cx + radius;
        float bottom = cy + radius;
        float waterY = bottom - mWaterLevelRatio * radius * 2;
        float amplitude = radius * 2 * AMPLITUDE_RATIO;
        float waveLength = radius * 2;

        mWavePath.reset();
        mWavePath.moveTo(left, bottom);
        for (float x = left; x <= right; x += 2) {
            double angle = 2 * Math.PI * ((x - left) / waveLength + shift);
            mWavePath.lineTo(x, (float) (waterY + amplitude * Math.sin(angle)));
        }
        mWavePath.lineTo(right, bottom);
        mWavePath.close();
        canvas.drawPath(mWavePath, paint);
    }
}
