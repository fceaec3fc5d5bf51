/*
 * Draws the centre item's two marker lines, using a paint and margin fixed when the decoration is
 * built. PickerView passes the centre slot's bounds to drawDecoration on every draw.
 */
package com.elrofen.pickerview.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Two lines above and below the centre item. The margin rect moves each line inward; a negative
 * top or bottom moves it outward.
 */
public class DefaultCenterDecoration {

    public static float sDefaultLineWidth = 1;
    public static int sDefaultLineColor = Color.LTGRAY;
    public static Rect sDefaultMarginRect = new Rect();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The margin is copied, so later changes to sDefaultMarginRect only affect decorations built
     * afterwards.
     */
    private final Rect mMargin = new Rect(sDefaultMarginRect);

    public DefaultCenterDecoration() {
        mPaint.setColor(sDefaultLineColor);
        mPaint.setStrokeWidth(sDefaultLineWidth);
    }

    public void drawDecoration(Canvas canvas, float left, float top, float right, float bottom) {
        // For example, bounds 276..414 with a top margin of 10 put the top line at 286.
        float t = top + mMargin.top;
        float b = bottom - mMargin.bottom;
        canvas.drawLine(left + mMargin.left, t, right - mMargin.right, t, mPaint);
        canvas.drawLine(left + mMargin.left, b, right - mMargin.right, b, mPaint);
    }
}
