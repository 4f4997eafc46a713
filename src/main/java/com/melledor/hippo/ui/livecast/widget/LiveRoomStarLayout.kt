/*
 * Plays a timed result animation for a given count: a score badge, three stars lit by the count,
 * and coin icons that fly from a container to the total-coin text before the whole layout hides
 * itself. show resets the views through initUIStates, scales in the badge and schedules each star
 * with postDelayed. At 1300 ms it calls showCoins when the count is positive. showCoins fades in
 * the "+count" text and the coin container, then startCoinAnimation measures the flight offset and
 * hands control to MyHandler, which calls showFlying once per coin. The coin list, mIndex, dx and
 * dy are shared by these steps and are rebuilt or reset on each show.
 */
package com.melledor.hippo.ui.livecast.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.config.AudioEffectPlayer
import app.config.UserSession
import app.utils2.ScreenUtils
import com.melledor.hippo.R
import java.lang.ref.WeakReference

class LiveRoomStarLayout : FrameLayout {

    companion object {
        /**
         * The only message MyHandler handles; each one launches the flight of the coin at mIndex.
         */
        const val MSG_COIN_FLY = 50
    }

    private var mAddCoin: Int = 0
    /**
     * Read once from UserSession.CoinManager when the view is built and only shown in
     * tvTotalCoins; the flights do not change it.
     */
    private var mTotalCoin: Int = 0
    /**
     * Window-pixel offset from the coin container to tvTotalCoins, set by startCoinAnimation and
     * used as every coin's end translation.
     */
    private var dx: Int = 0
    private var dy: Int = 0

    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * view.
     */
    private val mHandler = MyHandler(this)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // Inflating with attachToRoot true makes the layout's children descendants of this view,
        // so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.livecast_view_score, this, true)
        findViewById<ImageView>(R.id.ivScore).alpha = 0f
        findViewById<ImageView>(R.id.ivStarLeft).alpha = 0f
        findViewById<ImageView>(R.id.ivStarMid).alpha = 0f
        findViewById<ImageView>(R.id.ivStarRight).alpha = 0f
        findViewById<TextView>(R.id.tvAddCoins).alpha = 0f
        findViewById<FrameLayout>(R.id.flCoinContainer).alpha = 0f
        mTotalCoin = UserSession.CoinManager.getCoinCount()
        findViewById<TextView>(R.id.tvTotalCoins).setText(mTotalCoin.toString())
    }

    /**
     * Rebuilds one coin ImageView per counted star and picks on or off star images; for a count of
     * 2, left and mid get on images and right stays off.
     */
    private fun initUIStates(count: Int) {
        findViewById<ImageView>(R.id.ivScore).alpha = 0f
        findViewById<ImageView>(R.id.ivStarLeft).alpha = 0f
        findViewById<ImageView>(R.id.ivStarMid).alpha = 0f
        findViewById<ImageView>(R.id.ivStarRight).alpha = 0f
        findViewById<TextView>(R.id.tvAddCoins).alpha = 0f
        findViewById<FrameLayout>(R.id.flCoinContainer).alpha = 0f
        mCoinArray.clear()
        findViewById<FrameLayout>(R.id.flCoinContainer).removeAllViews()
        for (i in 0 until count) {
            val iv = ImageView(getContext())
            // MATCH_PARENT coins sit stacked on top of one another, so they all start from the
            // container's position and look like one coin until they fly.
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            findViewById<FrameLayout>(R.id.flCoinContainer).addView(iv, lp)
            iv.setImageResource(R.drawable.livecast_icon_coin)
            mCoinArray.add(iv)
        }
        if (count == 0) {
            findViewById<ImageView>(R.id.ivStarLeft).setImageResource(R.drawable.livecast_icon_star_off_left)
            findViewById<ImageView>(R.id.ivStarMid).setImageResource(R.drawable.livecast_icon_star_off_mid)
            findViewById<ImageView>(R.id.ivStarRight).setImageResource(R.drawable.livecast_icon_star_off_right)
        }
        if (count == 1) {
            findViewById<ImageView>(R.id.ivStarLeft).setImageResource(R.drawable.livecast_icon_star_on_left)
            findViewById<ImageView>(R.id.ivStarMid).setImageResource(R.drawable.livecast_icon_star_off_mid)
            findViewById<ImageView>(R.id.ivStarRight).setImageResource(R.drawable.livecast_icon_star_off_right)
        }
        if (count == 2) {
            findViewById<ImageView>(R.id.ivStarLeft).setImageResource(R.drawable.livecast_icon_star_on_left)
            findViewById<ImageView>(R.id.ivStarMid).setImageResource(R.drawable.livecast_icon_star_on_mid)
            findViewById<ImageView>(R.id.ivStarRight).setImageResource(R.drawable.livecast_icon_star_off_right)
        }
        if (count == 3) {
            findViewById<ImageView>(R.id.ivStarLeft).setImageResource(R.drawable.livecast_icon_star_on_left)
            findViewById<ImageView>(R.id.ivStarMid).setImageResource(R.drawable.livecast_icon_star_on_mid)
            findViewById<ImageView>(R.id.ivStarRight).setImageResource(R.drawable.livecast_icon_star_on_right)
        }
    }

    private fun showCoins(count: Int) {
        findViewById<TextView>(R.id.tvAddCoins).text = "+$count"
        val addCoinsAnimatorAlpha = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tvAddCoins), "alpha", 0f, 1f)
        // The text rises from 20 dp below and the container from 27 dp below to their resting
        // places over 560 ms.
        val addCoinsAnimatorTranslationY = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tvAddCoins), "translationY", ScreenUtils.dp2px(20f).toFloat(), 0f)
        val coinContainerAnimatorAlpha = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flCoinContainer), "alpha", 0f, 1f)
        val coinContainerAnimatorTranslationY = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flCoinContainer), "translationY", ScreenUtils.dp2px(27f).toFloat(), 0f)
        val set = AnimatorSet().apply { duration = 560L }
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Coin flights start only after the slide-in ends, about 1860 ms into show.
                startCoinAnimation(count)
            }
        })
        set.playTogether(addCoinsAnimatorAlpha, addCoinsAnimatorTranslationY, coinContainerAnimatorAlpha, coinContainerAnimatorTranslationY)
        set.start()
    }

    private fun startCoinAnimation(count: Int) {
        val loc1 = IntArray(2)
        // Both positions are measured after the slide-in has ended, so the container is at its
        // resting place; e.g. text at (300, 100) and container at (150, 400) give dx 150 and dy
        // -300.
        findViewById<TextView>(R.id.tvTotalCoins).getLocationInWindow(loc1)
        val loc2 = IntArray(2)
        findViewById<FrameLayout>(R.id.flCoinContainer).getLocationInWindow(loc2)
        dx = loc1[0] - loc2[0]
        dy = loc1[1] - loc2[1]
        // mIndex must be reset before the first message, since showFlying reads it to pick the
        // coin.
        mIndex = 0
        mHandler.sendEmptyMessage(MSG_COIN_FLY)
    }

    private var mIndex: Int = 0
    private val mCoinArray = arrayListOf<ImageView>()

    private fun showFlying() {
        // Ends the chain once every coin has started and drops any MSG_COIN_FLY still queued.
        if (mIndex >= mCoinArray.size) {
            mHandler.removeMessages(MSG_COIN_FLY)
            return
        }
        val transX = ObjectAnimator.ofFloat(mCoinArray[mIndex], "translationX", 0f, dx.toFloat())
        val transAnimtorY = ObjectAnimator.ofFloat(mCoinArray[mIndex], "translationY", 0f, dy.toFloat())
        // Only X decelerates; Y keeps the default interpolator, so the two axes move at different
        // rates and the coin follows a curve.
        transX.setInterpolator(DecelerateInterpolator())
        val set2 = AnimatorSet().apply { duration = 640L }
        set2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Each coin's start schedules the next coin shortly after.
                mHandler.sendEmptyMessageDelayed(MSG_COIN_FLY, 160)
                // Advancing here, when the flight starts, means the message queued just above
                // picks the next coin; with 3 coins, flights start at about 0, 160 and 320 ms, and
                // the message at 480 ms finds mIndex 3 and stops.
                mIndex++
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }
        })
        // This second listener runs at the end of each coin's 640 ms flight and calls showTextGone
        // each time; the first call comes 640 ms after the first coin starts.
        set2.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                showTextGone()
            }
        })
        set2.playTogether(transX, transAnimtorY)
        set2.start()
    }

    /**
     * Stars appear 80 ms apart at 600, 680 and 760 ms; each 400 ms pop reaches full alpha and
     * scale 1.1 halfway, then settles to scale 1. All three are animated for any count, and the on
     * or off images set in initUIStates show which were earned.
     */
    private fun showStars() {
        postDelayed({
            val ax1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarLeft), "alpha", 0f, 1f, 1f)
            val sx1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarLeft), "scaleX", 0f, 1.1f, 1f)
            val sy1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarLeft), "scaleY", 0f, 1.1f, 1f)
            val set = AnimatorSet().apply { duration = 400L }
            set.playTogether(ax1, sx1, sy1)
            set.start()
        }, 600)

        postDelayed({
            val ax1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarMid), "alpha", 0f, 1f, 1f)
            val sx1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarMid), "scaleX", 0f, 1.1f, 1f)
            val sy1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarMid), "scaleY", 0f, 1.1f, 1f)
            val set = AnimatorSet().apply { duration = 400L }
            set.playTogether(ax1, sx1, sy1)
            set.start()
        }, 680)

        postDelayed({
            val ax1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarRight), "alpha", 0f, 1f, 1f)
            val sx1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarRight), "scaleX", 0f, 1.1f, 1f)
            val sy1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivStarRight), "scaleY", 0f, 1.1f, 1f)
            val set = AnimatorSet().apply { duration = 400L }
            set.playTogether(ax1, sx1, sy1)
            set.start()
        }, 760)
    }

    /**
     * Fades tvAddCoins out while lifting it 20 dp over 200 ms, then hides the whole layout.
     */
    private fun showTextGone() {
        val ax = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tvAddCoins), "alpha", 1f, 0f)
        val sy = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tvAddCoins), "translationY", 0f, ScreenUtils.dp2px(-20f).toFloat())
        val set = AnimatorSet().apply { duration = 200L }
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // visibility here is the LiveRoomStarLayout's own property, since the listener
                // object has none.
                visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        set.playTogether(ax, sy)
        set.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops pending MSG_COIN_FLY messages so no coin flight is started after the view leaves
        // the window.
        mHandler.removeCallbacksAndMessages(null)
        mListener = null
    }

    /**
     * Holding the layout through a WeakReference lets a queued message outlive the view without
     * keeping it in memory; if the layout is gone, the message is ignored.
     */
    private class MyHandler(view: LiveRoomStarLayout) : Handler() {
        private val mReference: WeakReference<LiveRoomStarLayout> = WeakReference(view)

        override fun handleMessage(msg: Message) {
            val layout = mReference.get()
            layout?.let {
                when (msg.what) {
                    MSG_COIN_FLY -> {
                        it.showFlying()
                    }
                }
            }
        }
    }

    private var mListener: onStarListener? = null

    public interface onStarListener {
        /**
         * Receives the count passed to show; it is called only when that count is positive.
         */
        fun onStartEnd(cnt: Int)
    }

    fun setListener(l: onStarListener) {
        mListener = l
    }

    /**
     * Each call rebuilds coins and star images before animating, so it can be repeated on the same
     * view.
     */
    fun show(count: Int) {
        mAddCoin = count
        initUIStates(count)
        visibility = View.VISIBLE
        // A count of 3 or more plays the excellent sound and badge, 1 or 2 the good-job ones, and
        // 0 shows the fight badge with no sound.
        if (count >= 3) {
            AudioEffectPlayer.playExcellent()
            findViewById<ImageView>(R.id.ivScore).setImageResource(R.drawable.livecast_icon_excellent)
        } else if (count >= 1) {
            AudioEffectPlayer.playGoodJob()
            findViewById<ImageView>(R.id.ivScore).setImageResource(R.drawable.livecast_icon_goodjob)
        } else {
            findViewById<ImageView>(R.id.ivScore).setImageResource(R.drawable.livecast_icon_fight)
        }
        val alpha = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivScore), "alpha", 0f, 1f)
        val scaleX = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivScore), "scaleX", 0f, 1.1f)
        val scaleY = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivScore), "scaleY", 0f, 1.1f)
        alpha.duration = 680
        scaleX.duration = 680
        scaleY.duration = 680
        val scaleX2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivScore), "scaleX", 1.1f, 1f)
        val scaleY2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivScore), "scaleY", 1.1f, 1f)
        scaleX2.duration = 200
        scaleY2.duration = 200
        val set1 = AnimatorSet()
        set1.playTogether(scaleX2, scaleY2)
        val set2 = AnimatorSet().apply {
            // The badge fades in and grows to 1.1 over 680 ms, then set1 shrinks it back to 1 over
            // 200 ms, so it settles at 880 ms.
            play(alpha).with(scaleX).with(scaleY).before(set1)
            start()
        }
        showStars()
        if (count > 0) {
            // The coin sequence starts at 1300 ms, after the last star finishes at 1160 ms, and the
            // listener then gets the stars earned. A count of 0 shows no coins and hides the
            // layout after 2000 ms instead.
            postDelayed({ showCoins(count); mListener?.onStartEnd(count) }, 1300)
        } else {
            postDelayed({
                visibility = View.GONE
            }, 2000)
        }
    }
}
