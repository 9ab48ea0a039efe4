/*
 * Moves a child of a CoordinatorLayout in step with a sibling whose behavior is a
 * BottomSheetBehavior. layoutDependsOn makes that sheet the dependency, and the coordinator then
 * calls onDependentViewChanged each time the sheet moves. The child is shifted up by half of the
 * part of the parent that the sheet covers.
 */
package com.ixvidex.rider.behaviors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

@SuppressWarnings("unused")
public class MapsBehavior<V extends View> extends CoordinatorLayout.Behavior {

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
            final CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams)
                    dependency.getLayoutParams();
            final CoordinatorLayout.Behavior behavior = clp.getBehavior();
            int mapPeekHeight = 0;
            if (behavior != null) {
                mapPeekHeight = ((BottomSheetBehavior<?>)behavior).getPeekHeight();
            }
            // A negative peek height, which is what the automatic peek setting reports, falls back
            // to nine sixteenths of the parent height; for a 1600 px parent that is 900.
            if (mapPeekHeight < 0) {
                mapPeekHeight = (int)((double)parent.getHeight()/16*9);
            }
            // The child is shifted only while the sheet's top is at or below that line; above it,
            // the last translation stays. Example: parent 1600 and top 1000 give (1000 - 1600) / 2
            // = -300, moving the child up 300 px, and the int division truncates toward zero.
            if (dependency.getTop() >= mapPeekHeight) {
                child.setTranslationY((dependency.getTop() - parent.getHeight())/2);
                return true;
            }
        }
        return false;
    }

    private static boolean isBottomSheet(View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            final CoordinatorLayout.LayoutParams clp =
                    (CoordinatorLayout.LayoutParams) params;
            return clp.getBehavior() instanceof BottomSheetBehavior;
        }
        return false;
    }
}
