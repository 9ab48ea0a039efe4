/*
 * A ListView that keeps touch gestures for itself once it is scrolled away from its top, by
 * telling its parent not to intercept them.
 */
package com.ixvidex.rider.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
    public boolean canScrollVertically(AbsListView view) {
        boolean canScrollVertically= true;
        if (view != null && view.getChildCount() > 0) {
            // isOnTop is true when the list is not at its very top. isAllItemsVisible also
            // requires isOnTop, so the result is true only when children exist and the list is
            // scrolled down.
            boolean isOnTop = view.getFirstVisiblePosition() != 0 || view.getChildAt(0).getTop() != 0;
            boolean isAllItemsVisible = isOnTop && view.getLastVisiblePosition() == view.getChildCount();
            canScrollVertically = isOnTop || isAllItemsVisible;
        }else{
            canScrollVertically = false;
        }
        return  canScrollVertically;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true for every event, so touches go to this list's own onTouchEvent.
        return true;
    }


}
