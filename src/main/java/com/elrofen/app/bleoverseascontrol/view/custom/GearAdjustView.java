/*
 * Draws a grey track, a blue fill up to progress, three stop dots and a ring-shaped knob. progress
 * 0..86 maps linearly onto the track between the paddings, inset by the knob radius. A touch sets
 * progress from the finger's x and reports it to the listener on press and move. On release or
 * cancel, progress snaps to nearestStop and is reported through onStopTrackingTouch. setProgress
 * only redraws and never calls the listener.
 */
package com.elrofen.app.bleoverseascontrol.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider over progress 0..86 with three stops at 8, 43 and 78 (15, 20, 25 km/h).
 * Dragging reports every position; releasing settles on the nearest stop and reports it.
 */
public class GearAdjustView extends View {

    private static final int MAX = 86;
    private static final int[] STOPS = {8, 43, 78};

    public interface OnStateChangeListener {
        void OnStateChangeListener(View view, float progress);

        void onStopTrackingTouch(View view, float progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The knob radius is 12dp in pixels; with density 2 it is 24px. The inset, dot size, line
     * width and wanted height all derive from it.
     */
    private final float radius;
    /**
     * The slider starts at the first stop.
     */
    private float progress = STOPS[0];
    private OnStateChangeListener listener;

    public GearAdjustView(Context context) {
        this(context, null);
    }

    public GearAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** The stop nearest to the given progress. */
    static int nearestStop(float progress) {
        int best = STOPS[0];
        for (int stop : STOPS) {
            // Strict less-than keeps the earlier stop on a tie: 25.5 is 17.5 from both 8 and 43,
            // so it gives 8.
            if (Math.abs(stop - progress) < Math.abs(best - progress)) {
                best = stop;
            }
        }
        return best;
    }

    private float left() {
        // The track starts one radius inside the padding, so the knob at 0 or 86 stays inside the
        // view.
        return getPaddingLeft() + radius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingRight() - radius - left();
    }

    private float xOf(float value) {
        // Example: width 300, no padding, radius 24 gives left 24 and track width 252, so xOf(43)
        // = 24 + 252*43/86 = 150, the middle.
        return left() + trackWidth() * value / MAX;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec. Height asks for three radii plus vertical padding, and
        // resolveSize keeps that within the parent's limit.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (radius * 3) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.parseColor("#D1D1D1"));
        canvas.drawLine(left(), cy, xOf(MAX), cy, paint);
        paint.setColor(Color.parseColor("#2E8CFF"));
        canvas.drawLine(left(), cy, xOf(progress), cy, paint);
        for (int stop : STOPS) {
            // Dots at or below progress are blue, the rest grey.
            paint.setColor(stop <= progress ? Color.parseColor("#2E8CFF") : Color.parseColor("#D1D1D1"));
            canvas.drawCircle(xOf(stop), cy, radius / 2, paint);
        }
        paint.setColor(Color.parseColor("#2E8CFF"));
        // A white circle of two-thirds radius over the blue one leaves a blue ring as the knob.
        canvas.drawCircle(xOf(progress), cy, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(xOf(progress), cy, radius * 2 / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout, or when padding uses up the width, trackWidth is 0 or less. The touch is
        // then left to the default handling instead of being divided by.
        if (trackWidth() <= 0) {
            return super.onTouchEvent(event);
        }
        // This reverses xOf and clamps to 0..86. With the numbers above, x=150 gives
        // (150-24)*86/252 = 43, and a finger left of the track gives 0.
        progress = Math.max(0, Math.min(MAX, (event.getX() - left()) * MAX / trackWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the press position is reported like a drag
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.OnStateChangeListener(this, progress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: releasing at 30 is 22 from 8 and 13 from 43, so progress becomes 43.
                progress = nearestStop(progress);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, progress);
                }
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
