package com.zendaza.ukfh.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ChartBgView extends View{
    /**
     * Offsets here are in dp; the constructor multiplies each by dp1 to fill the pixel fields
     * below.
     */
    private float leftOffset = 24;
    private float topOffset = 8;
    private float rightOffset = 8;
    private float bottomOffset = 8;
    /**
     * Row height in dp; 16 rows make the grid 192dp tall whatever the view's height.
     */
    private float gridHeightOffset = 12;
    private float leftPadding;
    private float rightPadding;
    private float topPadding;
    private float bottomPadding;
    private float gridWidth;
    private float gridHeight;
    /**
     * Pixels per dp for this display, e.g. 3.0 on a 480dpi screen.
     */
    private float dp1;
    private Paint paintRect;
    /**
     * Strokes the horizontal lines, despite its v prefix.
     */
    private Paint vPaintLine;
    /**
     * hPaintLine0 and hPaintLine1 stroke the vertical lines: a thin translucent line for ordinary
     * columns, and a full-opacity 1dp line for the divider every sixth column.
     */
    private Paint hPaintLine0;
    private Paint hPaintLine1;
    /**
     * Last measured size in pixels, which onDraw reads to place the right and bottom edges.
     */
    private int width = 0;
    private int height = 0;

    public ChartBgView(Context context) {
        this(context, null);
    }

    public ChartBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ChartBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        paintRect = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        paintRect.setStyle(Paint.Style.FILL);
        paintRect.setColor(Color.parseColor("#0F000000"));

        vPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        vPaintLine.setStrokeWidth(dp1/2);
        vPaintLine.setColor(0x6FE51C23);

        hPaintLine0 = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        hPaintLine0.setStrokeWidth(dp1/2);
        hPaintLine0.setColor(0x6FE51C23);

        hPaintLine1 = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        hPaintLine1.setStrokeWidth(dp1);
        hPaintLine1.setColor(0xFFE51C23);

        leftPadding = leftOffset *dp1;
        rightPadding = rightOffset *dp1;
        // Top padding also adds twice the half-dp stroke, so it is 9dp in total.
        topPadding = topOffset *dp1 + vPaintLine.getStrokeWidth()*2;
        bottomPadding = bottomOffset*dp1;
        gridHeight = gridHeightOffset *dp1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact width the grid takes the screen's width, or less if the parent limits it.
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        switch (widthSpecMode) {
            case MeasureSpec.AT_MOST:
                widthSpecSize = (int) Math.min(screenWidth, widthSpecSize);
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
                widthSpecSize = widthSpecSize > 0 ? (int) Math.min(screenWidth, widthSpecSize) : (int) screenWidth;
                break;
            default:
                widthSpecSize = 0;
        }

        switch (heightSpecMode) {
            case MeasureSpec.AT_MOST:
                // Height defaults to 210dp, which fits the grid: 9dp top + 16 rows × 12dp + 8dp
                // bottom = 209dp.
                heightSpecSize = (int) Math.min(210*dp1, heightSpecSize);
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
                heightSpecSize = heightSpecSize > 0 ? (int) Math.min(210*dp1, heightSpecSize) : (int) (210*dp1);
                break;
            default:
                heightSpecSize = 0;
        }

        width = widthSpecSize;
        height = heightSpecSize;
        // Column width in pixels; e.g. at 1080px wide and dp1 = 3, (1080 − 72 − 24) / 24 = 41px.
        gridWidth = (width-leftPadding-rightPadding)/24;
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(leftPadding, topPadding+gridHeight*5, width-rightPadding, topPadding+gridHeight*9, paintRect);
        // 17 lines bound 16 rows; they stop at row 16 even when the view is taller than the grid.
        for (int i = 0;i<17;i++){
            canvas.drawLine(leftPadding, topPadding+ i*gridHeight, width-rightPadding, topPadding+ i*gridHeight, vPaintLine);
        }
        for (int i = 0;i<25;i++){
            if (i>0&&i<24&&i%6==0){
                // Vertical lines run to height − bottomPadding, so on a taller view they reach
                // past the last horizontal line.
                canvas.drawLine(leftPadding+ i*gridWidth, topPadding, leftPadding+ i*gridWidth, height-bottomPadding, hPaintLine1);
            }else {
                canvas.drawLine(leftPadding+ i*gridWidth, topPadding, leftPadding+ i*gridWidth, height-bottomPadding, hPaintLine0);
            }

        }
    }
}
