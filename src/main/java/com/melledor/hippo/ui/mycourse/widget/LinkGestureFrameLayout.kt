/*
 * Turns a leftward swipe into a page-turn callback, fired when the swipe is long enough or fast
 * enough. When interception is switched on through isIntercept, onInterceptTouchEvent records the
 * down point and takes mostly-horizontal leftward moves away from child views. onTouchEvent then
 * repeats the direction test and, on release, checks distance and velocity against thresholds set
 * up in init. Both handlers feed one VelocityTracker and share the stored down coordinates, so
 * distances are always measured from the latest ACTION_DOWN either handler saw. nextPage drops any
 * trigger that comes within MIN_FLING_TIME ms of the previous one.
 */
package com.melledor.hippo.ui.mycourse.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

import app.utils2.ScreenUtils

class LinkGestureFrameLayout @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, def: Int = 0
) : FrameLayout(context, attributeSet, def) {

    companion object {
        private const val MIN_FLING_VELOCITY = 400     // dips per second
        /**
         * Throttle window in milliseconds, compared in nextPage against the difference between
         * System.currentTimeMillis() readings.
         */
        private const val MIN_FLING_TIME = 500
    }

    private var mIsIntercept = false         // 滑动时是否拦截子view的事件
    /**
     * Down point shared by both touch handlers; every move and release distance is measured from
     * here.
     */
    private var mLastDownX = 0f
    private var mLastDownY = 0f
    /**
     * Obtained lazily by whichever handler runs first, and every event either handler receives is
     * added to it.
     */
    private var mVelocityTracker: VelocityTracker? = null
    private var mMinimumVelocity = 0
    private var mMaximumVelocity = 0
    private var mMinFlingDistance = 0 // 最少滑动的距离
    private var mOnNextPageListener: (() -> Unit)? = null
    private var mLastTime: Long = 0 // 记录上次触发翻页的时间

    init {
        val density = context.resources.displayMetrics.density
        // Converts the dip threshold to pixels, e.g. density 3.0 gives 1200 px/s, the speed a
        // release must reach in onTouchEvent.
        mMinimumVelocity = (MIN_FLING_VELOCITY * density).toInt()
        // Upper bound passed to computeCurrentVelocity so the measured x velocity cannot exceed
        // the platform's fling maximum.
        mMaximumVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        // A leftward swipe of at least this length turns the page regardless of speed, e.g. 360 px
        // on a 1080 px wide screen.
        mMinFlingDistance = ScreenUtils.getScreenWidthPixels() / 3
    }

    private fun nextPage() {
        val curTime = System.currentTimeMillis()
        val durTime = curTime - mLastTime
        if (durTime > MIN_FLING_TIME) {
            mOnNextPageListener?.invoke()
        }

        // Updated even when the listener was skipped, so a rapid series of triggers each within
        // 500 ms of the last fires nothing after the first.
        mLastTime = curTime
    }

    /**
     * When false, onInterceptTouchEvent defers wholly to FrameLayout and children keep their
     * events.
     */
    fun isIntercept(isIntercept: Boolean) {
        mIsIntercept = isIntercept
    }

    /**
     * 开启拦截时，拦截向左的水平滑动
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        mVelocityTracker?.addMovement(ev)
        var handle = false
        if (mIsIntercept) {
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastDownX = ev.x
                    mLastDownY = ev.y
                    handle = super.onInterceptTouchEvent(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    val upX = ev.x
                    val upY = ev.y
                    val distanceX = upX - mLastDownX
                    val distanceY = upY - mLastDownY
                    val absDisX = abs(distanceX)
                    val absDisY = abs(distanceY)
                    // Not an angle but |dx| - |dy|; positive means more horizontal than vertical.
                    // With dx = -50 and dy = 20 it is 30, so the move is intercepted; with dx =
                    // +50 it returns false without asking FrameLayout.
                    val rollAngle = absDisX - absDisY
                    if (rollAngle > 0) {
                        handle = distanceX < 0
                    } else {
                        handle = super.onInterceptTouchEvent(ev)
                    }
                }
                else -> {
                    handle = super.onInterceptTouchEvent(ev)
                }
            }
        } else {
            handle = super.onInterceptTouchEvent(ev)
        }
        return handle
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        mVelocityTracker?.addMovement(event)
        var handle = false
        if (event == null) {
            handle = super.onTouchEvent(event)
        } else {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastDownX = event.x
                    mLastDownY = event.y
                    handle = super.onTouchEvent(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    val upX = event.x
                    val upY = event.y
                    val distanceX = upX - mLastDownX
                    val distanceY = upY - mLastDownY
                    val absDisX = abs(distanceX)
                    val absDisY = abs(distanceY)
                    val rollAngle = absDisX - absDisY
                    // Returning true for a leftward horizontal move keeps the gesture here; a
                    // rightward horizontal move returns false.
                    if (rollAngle > 0) {
                        handle = distanceX < 0
                    } else {
                        return super.onTouchEvent(event)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val upX = event.x
                    val upY = event.y
                    val distanceX = upX - mLastDownX
                    val distanceY = upY - mLastDownY
                    // Units of 1000 give pixels per second, matching mMinimumVelocity.
                    mVelocityTracker?.computeCurrentVelocity(1000, mMaximumVelocity.toFloat())
                    val xVel = mVelocityTracker?.xVelocity?.toInt() ?: 0
                    val absDisX = abs(distanceX)
                    val absDisY = abs(distanceY)
                    val rollAngle = absDisX - absDisY
                    // Only a leftward, mostly horizontal release can turn the page. Distance is
                    // checked first and velocity is the fallback, e.g. with thresholds 360 px and
                    // 1200 px/s, a 200 px swipe at 1500 px/s still triggers.
                    if (distanceX < 0 && rollAngle > 0) {
                        if (abs(distanceX) >= mMinFlingDistance) {
                            nextPage()
                        } else if (abs(xVel) >= mMinimumVelocity) {
                            nextPage()
                        }
                        handle = super.onInterceptTouchEvent(event)
                        // horizontally
                    } else {
                        handle = super.onInterceptTouchEvent(event)
                    }
                }
                else -> {
                    handle = super.onTouchEvent(event)
                }
            }
        }
        return handle
    }

    /**
     * Replaces any earlier listener; nextPage calls only the latest one.
     */
    fun setOnNextPageListener(onNextPageListener: () -> Unit) {
        mOnNextPageListener = onNextPageListener
    }

}
