// Stand-in for com.tapadoo.alerter.Alerter (the Alerter library): a banner with an icon, a title
// and a text, laid over the top of the activity's window for a while.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Builds a banner from the chained setters. On show() it lays the banner over the top of the
 * window's decor view and takes it away after the duration. Unlike the library, this stub shows
 * and removes the banner at once, with no slide animation, and the banner cannot be swiped away.
 */
public final class Alerter {

    /** Marks the banners this class adds to a window. */
    private static final Object BANNER_TAG = new Object();

    private final Activity mActivity;
    private CharSequence mTitle;
    private CharSequence mText;
    private int mIconRes;
    private long mDuration = 3000L;
    private int mBackgroundColorRes;
    private View.OnClickListener mOnClickListener;

    private Alerter(Activity activity) {
        mActivity = activity;
    }

    /** A new alert takes the place of the one the activity may still show. */
    public static Alerter create(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i).getTag() == BANNER_TAG) {
                decor.removeViewAt(i);
            }
        }
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public Alerter setText(CharSequence text) {
        mText = text;
        return this;
    }

    public Alerter setIcon(int iconRes) {
        mIconRes = iconRes;
        return this;
    }

    /** Milliseconds the banner stays. */
    public Alerter setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        mBackgroundColorRes = colorRes;
        return this;
    }

    /** Makes the banner clickable. */
    public Alerter setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    public void show() {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                mActivity.getResources().getDisplayMetrics());
        final LinearLayout banner = new LinearLayout(mActivity);
        banner.setTag(BANNER_TAG);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(padding, padding, padding, padding);
        if (mBackgroundColorRes != 0) {
            banner.setBackgroundColor(ContextCompat.getColor(mActivity, mBackgroundColorRes));
        }
        if (mIconRes != 0) {
            ImageView icon = new ImageView(mActivity);
            icon.setImageResource(mIconRes);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.setMarginEnd(padding);
            banner.addView(icon, iconParams);
        }
        LinearLayout texts = new LinearLayout(mActivity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mActivity);
        title.setText(mTitle);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xffffffff);
        title.setVisibility(mTitle == null || mTitle.length() == 0 ? View.GONE : View.VISIBLE);
        texts.addView(title);
        TextView text = new TextView(mActivity);
        text.setText(mText);
        text.setTextColor(0xffffffff);
        text.setVisibility(mText == null || mText.length() == 0 ? View.GONE : View.VISIBLE);
        texts.addView(text);
        banner.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        if (mOnClickListener != null) {
            banner.setOnClickListener(mOnClickListener);
        }

        final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(banner);
            }
        }, mDuration);
    }
}
