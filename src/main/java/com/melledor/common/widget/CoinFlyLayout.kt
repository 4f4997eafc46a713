package com.melledor.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.common.R

/**
 * 金币飞行动画: count coins fly one after another, interval ms apart, from the centre of one view
 * to the centre of another. onEach follows each landing coin, onEnd the last one.
 */
class CoinFlyLayout(context: Context) : FrameLayout(context) {

    private val mCoinSize = (28 * resources.displayMetrics.density).toInt()
    private var mListener: OnCoinFlyListener? = null

    interface OnCoinFlyListener {
        fun onStart()
        fun onEach()
        fun onEnd()
    }

    fun setListener(listener: OnCoinFlyListener) {
        mListener = listener
    }

    fun show(from: View, to: View, count: Int, interval: Int) {
        // onStart fires at once, before the coins are created in the posted block. With a count of
        // 0 no coin is added, so onEach and onEnd are never called.
        mListener?.onStart()
        // Positions are taken once this layout is attached and laid out, relative to it.
        post {
            val self = IntArray(2).also { getLocationInWindow(it) }
            val start = IntArray(2).also { from.getLocationInWindow(it) }
            val end = IntArray(2).also { to.getLocationInWindow(it) }
            // Window positions minus this layout's own window position give coordinates relative
            // to this layout. Each coin starts at the layout's top-left, so translation alone
            // moves it. Half the difference between the view size and the coin size centres the
            // 28dp coin on the view.
            val startX = (start[0] - self[0] + (from.width - mCoinSize) / 2).toFloat()
            val startY = (start[1] - self[1] + (from.height - mCoinSize) / 2).toFloat()
            val endX = (end[0] - self[0] + (to.width - mCoinSize) / 2).toFloat()
            val endY = (end[1] - self[1] + (to.height - mCoinSize) / 2).toFloat()
            for (i in 0 until count) {
                val coin = ImageView(context)
                coin.setImageResource(R.drawable.livecast_icon_coin)
                coin.translationX = startX
                coin.translationY = startY
                // Coins that are still waiting for their delay would otherwise all sit visible,
                // stacked on the start view. withStartAction reveals each coin only when its own
                // flight begins.
                coin.visibility = View.INVISIBLE
                addView(coin, LayoutParams(mCoinSize, mCoinSize))
                coin.animate()
                    .translationX(endX)
                    .translationY(endY)
                    .setStartDelay(interval.toLong() * i)
                    .setDuration(600)
                    .withStartAction { coin.visibility = View.VISIBLE }
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            removeView(coin)
                            mListener?.onEach()
                            // Every coin has the same duration and a later start, so the coin with
                            // the highest index is the last to land.
                            if (i == count - 1) {
                                mListener?.onEnd()
                            }
                        }
                    })
                    .start()
            }
        }
    }
}
