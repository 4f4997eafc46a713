/*
 * Pages only while a caller-supplied predicate allows the current touch event. The predicate is
 * evaluated in dispatchTouchEvent, which runs before the interception and touch-handling steps for
 * that event.
 */
package com.melledor.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that offers each touch event to the block set with setScrollEnable; while it answers
 * false the event does not page. Children still get every event.
 */
class CustomScrollViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * The default predicate allows every event, so the view pages like a plain ViewPager until
     * setScrollEnable is called.
     */
    private var mScrollEnable: (MotionEvent?) -> Boolean = { true }

    // The block is asked once per event; intercept and touch handling use that answer.
    private var mIsScrollEnable = true

    fun setScrollEnable(block: (MotionEvent?) -> Boolean) {
        mScrollEnable = block
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mIsScrollEnable = mScrollEnable(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When the predicate answers false, nothing is intercepted, so the event continues down to
        // the children.
        return mIsScrollEnable && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return mIsScrollEnable && super.onTouchEvent(ev)
    }
}
