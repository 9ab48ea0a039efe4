// Stand-in for com.github.florent37.viewtooltip.ViewTooltip (the ViewTooltip library): a rounded
// bubble of text shown beside a view, over the activity's window, optionally hidden after a delay.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewTooltip {

    /** The side of the view the bubble is shown on. */
    public enum Position {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /** How the bubble lines up with the view along that side. */
    public enum ALIGN {
        START, CENTER, END
    }

    public interface ListenerHide {
        /** Called once the bubble, passed as view, has been taken off the screen. */
        void onHide(View view);
    }

    private final Activity mActivity;
    private final View mTarget;
    private boolean mAutoHide;
    private long mDuration;
    private int mCorner;
    private int mColor = Color.BLACK;
    private int mTextColor = Color.WHITE;
    private Position mPosition = Position.BOTTOM;
    private ALIGN mAlign = ALIGN.CENTER;
    private int mDistance;
    private String mText = "";
    private ListenerHide mListenerHide;

    private ViewTooltip(Activity activity, View target) {
        mActivity = activity;
        mTarget = target;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    /** With autoHide, the bubble goes away duration milliseconds after it is shown. */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mAutoHide = autoHide;
        mDuration = duration;
        return this;
    }

    /** Corner radius in pixels. */
    public ViewTooltip corner(int corner) {
        mCorner = corner;
        return this;
    }

    public ViewTooltip color(int color) {
        mColor = color;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        mTextColor = textColor;
        return this;
    }

    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip align(ALIGN align) {
        mAlign = align;
        return this;
    }

    /** Gap in pixels between the view and the bubble. */
    public ViewTooltip distanceWithView(int distance) {
        mDistance = distance;
        return this;
    }

    public ViewTooltip text(String text) {
        mText = text;
        return this;
    }

    public ViewTooltip onHide(ListenerHide listener) {
        mListenerHide = listener;
        return this;
    }

    /** The bubble is placed once the view has been laid out. */
    public void show() {
        final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        final TextView bubble = new TextView(mActivity);
        bubble.setText(mText);
        bubble.setTextColor(mTextColor);
        // The library draws its bubble with an arrow pointing at the view; this stub's background
        // is a plain rounded rectangle with no arrow.
        GradientDrawable background = new GradientDrawable();
        background.setColor(mColor);
        background.setCornerRadius(mCorner);
        bubble.setBackground(background);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mActivity.getResources().getDisplayMetrics());
        bubble.setPadding(padding, padding, padding, padding);
        mTarget.post(new Runnable() {
            @Override
            public void run() {
                place(decor, bubble);
                decor.addView(bubble, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (mAutoHide) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            decor.removeView(bubble);
                            if (mListenerHide != null) {
                                mListenerHide.onHide(bubble);
                            }
                        }
                    }, mDuration);
                }
            }
        });
    }

    /** Measures the bubble and moves it beside the target, inside the window where it can. */
    private void place(ViewGroup decor, TextView bubble) {
        int[] target = new int[2];
        int[] origin = new int[2];
        mTarget.getLocationInWindow(target);
        decor.getLocationInWindow(origin);
        int left = target[0] - origin[0];
        int top = target[1] - origin[1];
        int width = mTarget.getWidth();
        int height = mTarget.getHeight();
        int decorWidth = decor.getWidth();

        int maxWidth = decorWidth;
        if (mPosition == Position.LEFT) {
            maxWidth = left - mDistance;
        } else if (mPosition == Position.RIGHT) {
            maxWidth = decorWidth - left - width - mDistance;
        }
        if (maxWidth > 0) {
            // Also holds when the window lays the bubble out again.
            bubble.setMaxWidth(maxWidth);
        }
        bubble.measure(decorWidth > 0
                        ? View.MeasureSpec.makeMeasureSpec(decorWidth, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bubbleWidth = bubble.getMeasuredWidth();
        int bubbleHeight = bubble.getMeasuredHeight();

        int x;
        int y;
        if (mPosition == Position.TOP || mPosition == Position.BOTTOM) {
            x = aligned(left, width, bubbleWidth);
            y = mPosition == Position.TOP ? top - bubbleHeight - mDistance : top + height + mDistance;
            if (decorWidth > 0) {
                x = Math.max(0, Math.min(x, decorWidth - bubbleWidth));
            }
        } else {
            x = mPosition == Position.LEFT ? left - bubbleWidth - mDistance : left + width + mDistance;
            y = aligned(top, height, bubbleHeight);
        }
        bubble.setTranslationX(x);
        bubble.setTranslationY(y);
    }

    private int aligned(int start, int length, int bubbleLength) {
        switch (mAlign) {
            case START:
                return start;
            case END:
                return start + length - bubbleLength;
            default:
                return start + (length - bubbleLength) / 2;
        }
    }
}
