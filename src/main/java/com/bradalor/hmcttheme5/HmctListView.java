/*
 * Swaps the list's selector on each touch-down so the pressed highlight matches the row's place in
 * the list: single, top, middle or bottom. With bottom style set, the last row uses the middle
 * selector instead.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class HmctListView extends ListView{
    private boolean mBottomStyle = false;
    public HmctListView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public HmctListView(Context context) {
        super(context);
    }

    void setBottomStyle(boolean bottomStyle) {
        mBottomStyle = bottomStyle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int position;
        int bottomIndex = this.getAdapter().getCount();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // can't use event.getRawX(); event.getRawY() for mask; that is the point clicked in the
            // screen;
            position = pointToPosition((int)event.getX(), (int)event.getY());
            // The selector is set before the default handling so this press already uses it, and a
            // touch outside any row leaves the current selector. E.g. with 3 rows, pressing row 2
            // gives the bottom selector, while with 1 row, row 0 gives the single one.
            if ((position != INVALID_POSITION)) {
                if (position == 0) {//the first position
                    // means it has only 1 item
                    if (position == bottomIndex - 1) {
                        this.setSelector(R.drawable.selector_list_item_single);
                    } else {
                        this.setSelector(R.drawable.selector_list_item_top);
                    }
                } else if (position == bottomIndex - 1) {//the last position
                    if (mBottomStyle) {
                        this.setSelector(R.drawable.selector_list_item_center);
                    } else {
                        this.setSelector(R.drawable.selector_list_item_bottom);
                    }
                } else {
                    this.setSelector(R.drawable.selector_list_item_center);
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
