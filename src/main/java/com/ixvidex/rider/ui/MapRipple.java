package com.ixvidex.rider.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Ripple rings drawn as circles on a GoogleMap around one point. Each ring grows from the point to
 * the distance while it fades out, and the rings start one after another, evenly spread over one
 * ripple duration. Settings apply to the next startRippleMapAnimation. Must be used on the main
 * thread.
 */
public class MapRipple {

    private GoogleMap mGoogleMap;
    private LatLng mLatLng;
    private Context mContext;

    private int mNumberOfRipples = 1;
    /**
     * Final radius of each ring, in metres.
     */
    private double mDistance = 2000;
    /**
     * Ring outline width in dp, converted to pixels when the rings are drawn.
     */
    private int mStrokeWidth = 1;
    /**
     * Time for one ring to grow to the full distance, in milliseconds.
     */
    private long mRippleDuration = 2000;
    /**
     * Used for both the fill and the outline. Its alpha is where each ring starts fading from.
     */
    private int mFillColor = Color.BLACK;

    private List<Circle> mCircles = new ArrayList<>();
    private List<ValueAnimator> mAnimators = new ArrayList<>();

    public MapRipple(GoogleMap googleMap, LatLng latLng, Context context) {
        mGoogleMap = googleMap;
        mLatLng = latLng;
        mContext = context;
    }

    public void withNumberOfRipples(int numberOfRipples) {
        mNumberOfRipples = numberOfRipples;
    }

    public void withDistance(double distance) {
        mDistance = distance;
    }

    public void withStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public void withRippleDuration(long rippleDuration) {
        mRippleDuration = rippleDuration;
    }

    public void withFillColor(int fillColor) {
        mFillColor = fillColor;
    }

    /**
     * Restarts the animation when it is already running.
     */
    public void startRippleMapAnimation() {
        stopRippleMapAnimation();
        float strokeWidthPx = mStrokeWidth * mContext.getResources().getDisplayMetrics().density;
        for (int i = 0; i < mNumberOfRipples; i++) {
            final Circle circle = mGoogleMap.addCircle(new CircleOptions()
                    .center(mLatLng)
                    .radius(0)
                    .strokeWidth(strokeWidthPx)
                    .strokeColor(withAlpha(mFillColor, 0))
                    .fillColor(withAlpha(mFillColor, 0)));
            mCircles.add(circle);

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(mRippleDuration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            // The delay only applies to the first run, so the rings stay staggered while repeating.
            animator.setStartDelay(i * mRippleDuration / mNumberOfRipples);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    int color = withAlpha(mFillColor, 1f - fraction);
                    circle.setRadius(fraction * mDistance);
                    circle.setFillColor(color);
                    circle.setStrokeColor(color);
                }
            });
            mAnimators.add(animator);
            animator.start();
        }
    }

    /**
     * Cancels the rings and removes them from the map. Does nothing when nothing runs.
     */
    public void stopRippleMapAnimation() {
        for (ValueAnimator animator : mAnimators) {
            animator.cancel();
        }
        mAnimators.clear();
        for (Circle circle : mCircles) {
            circle.remove();
        }
        mCircles.clear();
    }

    /**
     * Scales the colour's own alpha by the factor: 0 is transparent, 1 the colour as given.
     */
    private static int withAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
