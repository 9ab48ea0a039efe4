package com.ixvidex.rider.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ixvidex.rider.client.R;

/**
 * Layout that draws growing, fading rings around its centre, behind any children, while the
 * ripple animation runs. MapsActivity shows it over the map while a trip waits for a car.
 */
public class RippleMaps extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;

    private Paint mPaint;
    private int mColor;
    private ValueAnimator mAnimator;
    /**
     * Progress of the first ring, 0 to 1. The other rings follow at equal steps behind it.
     */
    private float mProgress;

    public RippleMaps(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // A layout skips onDraw unless told otherwise.
        setWillNotDraw(false);
        mColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Restarts the rings from the centre when they are already running.
     */
    public void startRippleAnimation() {
        stopRippleAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * Stops the rings and clears them. Does nothing when nothing runs.
     */
    public void stopRippleAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Example with three rings at progress 0.5: the rings are at 0.5, 0.83 and 0.17.
            float progress = (mProgress + (float) i / RIPPLE_COUNT) % 1f;
            mPaint.setColor(Color.argb(Math.round(Color.alpha(mColor) * (1f - progress)),
                    Color.red(mColor), Color.green(mColor), Color.blue(mColor)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, progress * maxRadius, mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An infinite animator would otherwise keep running after the view is gone.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }
}
