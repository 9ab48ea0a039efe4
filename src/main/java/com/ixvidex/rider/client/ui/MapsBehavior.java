/*
 * CoordinatorLayout behavior that moves its view vertically along with a bottom sheet sibling.
 * While the sheet's top is at or below the peek height, the view is shifted up by half the
 * distance between the sheet's top and the parent's bottom.
 */
package com.ixvidex.rider.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class MapsBehavior<V extends View> extends CoordinatorLayout.Behavior {
    private static final String TAG = "MapsBehavior";

    public MapsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isBottomSheet(dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (isBottomSheet(dependency)) {
            BottomSheetBehavior behavior = (BottomSheetBehavior) ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams())
                    .getBehavior();
            int peekHeight = 0;
            if (behavior != null) {
                peekHeight = behavior.getPeekHeight();
            }
            // A negative peek height means the automatic setting, so 9/16 of the parent height is
            // used instead: a 1600 px parent gives 900.
            if (peekHeight < 0) {
                peekHeight = (int) (parent.getHeight() * (1.0 / 16.0) * 9.0);
            }
            if (dependency.getTop() >= peekHeight) {
                // The view moves by integer half of the sheet's offset from the bottom: a top of
                // 1200 in a 1600 px parent moves it up 200 px. Returning false in the other branch
                // leaves the view where it is.
                child.setTranslationY((dependency.getTop() - parent.getHeight()) / 2);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean isBottomSheet(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            return ((CoordinatorLayout.LayoutParams) lp)
                    .getBehavior() instanceof BottomSheetBehavior;
        }
        return false;
    }
}
