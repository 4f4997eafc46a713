/*
 * Filters touch events before the normal ViewPager paging handling runs. Both interception and
 * touch handling ask isSwipeAllowed. For the left and right modes, that check compares the current
 * x with the x recorded on the last ACTION_DOWN. When the check fails, the event is neither
 * intercepted nor consumed for paging.
 */
package com.melledor.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be limited: right allows only moving on to the next page, left only
 * going back, none no swiping at all.
 */
public class ControlViewPager extends ViewPager {

    public enum SwipeDirection {
        all, left, right, none
    }

    /**
     * Only written on ACTION_DOWN, and only in the left and right modes. Every later ACTION_MOVE
     * measures its offset from this value.
     */
    private float mInitialX;
    private SwipeDirection mDirection = SwipeDirection.all;

    public ControlViewPager(Context context) {
        super(context);
    }

    public ControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev);
    }

    private boolean isSwipeAllowed(MotionEvent ev) {
        if (mDirection == SwipeDirection.all) {
            return true;
        }
        if (mDirection == SwipeDirection.none) {
            return false;
        }
        // The down event always passes, so the pager can start tracking the gesture. Only the
        // direction of the later moves decides whether the gesture may page.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialX = ev.getX();
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float diffX = ev.getX() - mInitialX;
            // A finger moving right pulls in the previous page, moving left the next one.
            if (diffX > 0 && mDirection == SwipeDirection.right) {
                return false;
            }
            if (diffX < 0 && mDirection == SwipeDirection.left) {
                return false;
            }
        }
        // Events other than a down or a move pass in the left and right modes, including up and
        // cancel.
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        mDirection = direction;
    }

    public SwipeDirection getAllowedSwipeDirection() {
        return mDirection;
    }
}
