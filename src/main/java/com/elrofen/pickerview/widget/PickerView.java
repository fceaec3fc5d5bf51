/*
 * Draws a single wheel from an Adapter and lets the user drag it. The Adapter is asked for its
 * count and texts on every draw and touch, so its contents may change between frames. mSelected
 * and mOffset together decide where every item is drawn. A drag changes mSelected as items cross
 * the middle, but the listener hears only the final position on release. setSelectedPosition moves
 * the wheel from code without notifying the listener.
 */
package com.elrofen.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elrofen.pickerview.util.Util;

/**
 * One wheel: the selected item sits in the middle, a drag moves the items and a release settles
 * on the item nearest the middle. Sizes are in dp (item height) and sp (text).
 */
public class PickerView extends View {

    public static int sDefaultVisibleItemCount = 5;
    public static int sDefaultItemSize = 50;
    public static boolean sDefaultIsCirculation = false;
    public static float sOutTextSize = 14;
    public static float sCenterTextSize = 16;
    public static int sCenterColor = Color.BLACK;
    public static int sOutColor = Color.GRAY;

    public interface Adapter {
        int getItemCount();

        CharSequence getText(int position);
    }

    public interface OnSelectedListener {
        void onSelected(PickerView view, int position);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DefaultCenterDecoration mDecoration = new DefaultCenterDecoration();
    /**
     * Fixed at construction from sDefaultItemSize, just as mIsCirculation is fixed from its static
     * default.
     */
    private final int mItemSize;
    private final boolean mIsCirculation = sDefaultIsCirculation;
    private int mVisibleItemCount = sDefaultVisibleItemCount;
    private Adapter mAdapter;
    private OnSelectedListener mListener;
    private int mSelected;
    /** How far the items are dragged from the selected one's place, in px. */
    private float mOffset;
    private float mLastY;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemSize = Util.dip2px(context, sDefaultItemSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count;
        // The height depends on the item count, so layout must run again.
        requestLayout();
    }

    public void setSelectedPosition(int position) {
        mSelected = position;
        mOffset = 0;
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for room for mVisibleItemCount items, within the parent's limit. For example, 5
        // items of 138 px ask for 690 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mItemSize * mVisibleItemCount, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float centerY = getHeight() / 2f;
        // One extra item on each side paints the items sliding in during a drag: 5 visible items
        // give slots -3..3, seven in all.
        int half = mVisibleItemCount / 2 + 1;
        // The n > 0 check keeps an empty or missing adapter from being read and prevents a modulo
        // by zero.
        for (int i = -half; i <= half && n > 0; i++) {
            int position = mSelected + i;
            if (mIsCirculation) {
                // Wraps in both directions: with 12 items, position -1 becomes 11 and 12 becomes
                // 0.
                position = (position % n + n) % n;
            } else if (position < 0 || position >= n) {
                continue;
            }
            float y = centerY + i * mItemSize + mOffset;
            // The item within half an item of the middle gets the centre colour and size, so the
            // highlight moves during a drag.
            boolean center = Math.abs(y - centerY) < mItemSize / 2f;
            mPaint.setColor(center ? sCenterColor : sOutColor);
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    center ? sCenterTextSize : sOutTextSize, getResources().getDisplayMetrics()));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting the average of ascent and descent centres the glyphs vertically on y
            // instead of sitting them on it.
            canvas.drawText(mAdapter.getText(position).toString(), getWidth() / 2f,
                    y - (fm.ascent + fm.descent) / 2, mPaint);
        }
        // The lines mark the centre slot's bounds, which do not move with the drag.
        mDecoration.drawDecoration(canvas, 0, centerY - mItemSize / 2f, getWidth(), centerY + mItemSize / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = count();
        // With no items, the wheel does not take the gesture.
        if (n == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag. Returning true
                // keeps the following events coming to this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging down brings the previous item to the middle, dragging up the next one;
                // without circulation the ends stop the drag half an item past them.
                while (mOffset > mItemSize / 2f) {
                    if (!mIsCirculation && mSelected <= 0) {
                        mOffset = mItemSize / 2f;
                        break;
                    }
                    // For example, with 138 px items and an offset of 80, past 69, the previous
                    // item becomes selected. The offset turns to -58, so that item is drawn 58 px
                    // above the middle.
                    mSelected = (mSelected - 1 + n) % n;
                    mOffset -= mItemSize;
                }
                while (mOffset < -mItemSize / 2f) {
                    if (!mIsCirculation && mSelected >= n - 1) {
                        mOffset = -mItemSize / 2f;
                        break;
                    }
                    mSelected = (mSelected + 1) % n;
                    mOffset += mItemSize;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no settling animation: the offset snaps to 0 and the wheel jumps to
                // mSelected. The listener is called on every release or cancel, even after a tap
                // that changed nothing.
                mOffset = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onSelected(this, mSelected);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
