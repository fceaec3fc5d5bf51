/*
 * An ImageView that, after setBitmapBackground, spins its image endlessly about its centre at a
 * steady one turn per second. The animation is cleared when the view leaves the window.
 */
package com.elrofen.app.bleoverseascontrol.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * An image that turns around its centre while the view is shown.
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the image resId and starts turning it, one turn a second. */
    public void setBitmapBackground(int resId) {
        setImageResource(resId);
        // Pivots of 0.5 relative to the view itself put the rotation centre in the middle of the
        // view.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator keeps the speed constant, so the turns join without easing at each
        // repeat.
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the infinite animation on detach stops it from running for a view that is no
        // longer shown.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
