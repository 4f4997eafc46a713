/*
 * Shows a hamster frame animation together with a word card (flWordBg) that slides up and down by
 * translationY. showOutAnim raises the hamster and card, loads the card picture and schedules
 * MSG_SHOW_IN on the weak-reference handler; for index 0 a pulsing hand tip runs first. When
 * MSG_SHOW_IN fires, showInAnim sinks the card. A tap while isHamsterOut is set cancels the
 * pending timeout and hand pulse, reports onHamsterClick, then runs showHitAnim, which bounces and
 * drops the card. Either way the card ends hidden and onHamsterIn is reported; release clears
 * pending messages, the hand pulse and all three frame animations.
 */
package com.melledor.hippo.ui.mycourse.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.config.AudioEffectPlayer
import app.download.FileUtils
import app.dalvalor.DalvaLorManager.TestAnswerReportMapType
import app.utils2.FrameAnimator as FrameAnimation
import app.utils2.ImageLoader
import app.utils2.ResourceUtil
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.R
import java.lang.ref.WeakReference

class WordHamsterView: FrameLayout {

    /**
     * Both callbacks receive the index stored by setOnHamsterListener; onHamsterIn fires after the
     * card finishes sinking, on both the timeout path and the hit path.
     */
    interface onHamsterListener{
        fun onHamsterClick(index: Int)
        fun onHamsterIn(index: Int)
    }
    companion object {
        /**
         * Passed as the frame-duration argument to each of the three FrameAnimation instances.
         */
        const val FRAME_DURATION = 40
        /**
         * Message code that makes MyHandler call showInAnim; showHitAnim removes it so a hit card
         * is not sunk a second time by the timeout.
         */
        const val MSG_SHOW_IN = 400
    }

    /**
     * Only echoed back to the listener; the index argument of showOutAnim is separate and only
     * chooses whether the hand tip is shown.
     */
    private var mIndex = 0

    /**
     * Created only in showHand; cancelled on tap, hit and release, and null until the first hand
     * pulse.
     */
    private var mHandSet: AnimatorSet? = null
    private var mListener: onHamsterListener? = null
    /**
     * All three animate the same ivHamster image; they are assigned in init, before any show
     * method can run.
     */
    private lateinit var mHamsterIn: FrameAnimation
    private lateinit var mHamsterOut: FrameAnimation
    private lateinit var mHamsterHit: FrameAnimation

    constructor(context: Context): super(context) {
        init(context)
    }
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        init(context)
    }
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int): super(context, attributeSet, defStyleAttr) {
        init(context)
    }

    /**
     * Builds each drawable-id array from names numbered from 1 (in 1..13, out 1..12, hit 1..21),
     * so each array size must match its loop bound and the drawables that exist.
     */
    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.word_view_hamster, this, true)

        val hamsterIn = IntArray(13)
        for (i in 0..12) {
            val drawableId = ResourceUtil.getDrawableId(context, "episode_hamster_in_${i+1}")
            hamsterIn[i] = drawableId
        }
        mHamsterIn = FrameAnimation(findViewById(R.id.ivHamster), hamsterIn, FRAME_DURATION)

        val hamsterOut = IntArray(12)
        for (i in 0..11) {
            val drawableId = ResourceUtil.getDrawableId(context, "episode_hamster_out_${i+1}")
            hamsterOut[i] = drawableId
        }
        mHamsterOut = FrameAnimation(findViewById(R.id.ivHamster), hamsterOut, FRAME_DURATION)


        val hamsterHit = IntArray(21)
        for (i in 0..20) {
            val drawableId = ResourceUtil.getDrawableId(context, "episode_hamster_hit_${i+1}")
            hamsterHit[i] = drawableId
        }
        mHamsterHit = FrameAnimation(findViewById(R.id.ivHamster), hamsterHit, FRAME_DURATION)

        // Hitting the hamster only counts while it is out
        findViewById<ConstraintLayout>(R.id.flContainer).setDebouncedClickListener {
            if (!isHamsterOut) return@setDebouncedClickListener
            isHamsterOut = false
            // Drops both the queued MSG_SHOW_IN and a pending showHand runnable, so the card does
            // not also sink on its own after the hit.
            mHandler.removeCallbacksAndMessages(null)
            mHandSet?.cancel()
            mListener?.onHamsterClick(mIndex)
            post { showHitAnim() }
        }
    }

    /**
     * True only from showOutAnim until a tap, showInAnim or showHitAnim; it is the only gate on
     * taps, so taps while the card is rising already count.
     */
    private var isHamsterOut = false
    /**
     * Reached from MyHandler on timeout; clearing the flag first makes taps during the sink
     * ignored.
     */
    fun showInAnim() {
        isHamsterOut = false
        AudioEffectPlayer.playHamsterLeave()
        showCardIn()
    }

    /**
     * Sinks the card in two 240 ms legs, 0 to 30 dp here and 30 to 60 dp accelerating in
     * cardInStep2, 480 ms in all, while the hamster-in frames play.
     */
    private fun showCardIn() {
        mHamsterIn.restart()
        val animator = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            ScreenUtils.dp2px(0F).toFloat(), ScreenUtils.dp2px(30F).toFloat()).apply {
            duration = 240
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                findViewById<FrameLayout>(R.id.flWordBg).visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                cardInStep2()
            }
        })
        animator.start()
    }

    /**
     * Its end hides the card and reports onHamsterIn, the single completion signal on the timeout
     * path.
     */
    private fun cardInStep2() {
        val animator = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            ScreenUtils.dp2px(30F).toFloat(), ScreenUtils.dp2px(60F).toFloat()).apply {
            duration = 240
            interpolator = AccelerateInterpolator()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                findViewById<FrameLayout>(R.id.flWordBg).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                findViewById<FrameLayout>(R.id.flWordBg).visibility = View.GONE
                mListener?.onHamsterIn(mIndex)
            }
        })
        animator.start()
    }

    fun showHitAnim() {
        isHamsterOut = false
        AudioEffectPlayer.playHamsterHit()
        mHandler.removeMessages(MSG_SHOW_IN)
        mHandSet?.cancel()
        showCardHit()
    }
    /**
     * Plays a 320 ms bounce (0 to 20 dp and back) and then a 480 ms accelerating drop (0 to 60
     * dp), 800 ms in all; it starts from 0, the card's fully-out position, and ends like
     * cardInStep2 by hiding the card and reporting onHamsterIn.
     */
    private fun showCardHit() {
        mHamsterHit.restart()
        val animator1 = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            0F, ScreenUtils.dp2px(20F).toFloat(), 0F).apply {
            duration = 320
        }

        val animator2 = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            0F, ScreenUtils.dp2px(60F).toFloat()).apply {
            duration = 480
            interpolator = AccelerateInterpolator()
        }

        val animatorSet = AnimatorSet()
        animatorSet.playSequentially(animator1, animator2)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
            }
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                findViewById<FrameLayout>(R.id.flWordBg).visibility = View.GONE
                mListener?.onHamsterIn(mIndex)
            }
        })
        animatorSet.start()
    }

    /**
     * The flag is set first so the card is tappable while it rises; when resource is given,
     * picUrls needs at least one entry because first() is called outside the try, and loader
     * errors are swallowed.
     */
    fun showOutAnim(index: Int, resource: LessonResourceDetailBean.Section.Resource?) {
        isHamsterOut = true
        mHamsterOut.restart()

        if (resource != null) {
            val imageFilePath = FileUtils.getHippoFileOrLog(
                TestAnswerReportMapType.resourceDir(), resource.picUrls.first())
            if (imageFilePath != null) {
                try {
                    ImageLoader.loadFile(context, findViewById(R.id.ivWordPic), imageFilePath)
                } catch (e: Exception) {
                }
            }
        }

        // Mirror of the sink: 60 to 30 dp accelerating here, then 30 to 0 dp in cardOutStep2, 240
        // ms each.
        val animator1 = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            ScreenUtils.dp2px(60F).toFloat(), ScreenUtils.dp2px(30F).toFloat()).apply {
            duration = 240
            interpolator = AccelerateInterpolator()
        }
        animator1.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                findViewById<FrameLayout>(R.id.flWordBg).visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                cardOutStep2()
            }
        })
        animator1.start()

        //播放手势动画
        if (index == 0) {
            // For index 0 the hand starts after 2050 ms and showHand queues MSG_SHOW_IN 2000 ms
            // later, so the first card stays out about 4050 ms; other cards stay out 2000 ms.
            mHandler.postDelayed({ showHand() }, 2050)
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_IN, 2000)
        }
    }
    private fun cardOutStep2() {
        val animator1 = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.flWordBg), "translationY",
            ScreenUtils.dp2px(30F).toFloat(), ScreenUtils.dp2px(0F).toFloat()).apply {
            duration = 240
        }
        animator1.start()
    }
    /**
     * Each scale animator runs 400 ms with repeatCount 4 in REVERSE mode, that is five passes (1
     * to 0.9, back, …) or 2000 ms; cancel also triggers onAnimationEnd, so a tap hides the hand
     * too.
     */
    private fun showHand() {
        val animator1 =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivTipHand), "scaleX", 1f, 0.9f).apply {
                duration = 400
                repeatCount = 4
                repeatMode = ValueAnimator.REVERSE
            }
        val animator2 =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivTipHand), "scaleY", 1f, 0.9f).apply {
                duration = 400
                repeatCount = 4
                repeatMode = ValueAnimator.REVERSE
            }
        mHandSet = AnimatorSet()
        mHandSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                findViewById<ImageView>(R.id.ivTipHand).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
                super.onAnimationCancel(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                findViewById<ImageView>(R.id.ivTipHand).visibility = View.GONE
            }
        })
        mHandSet?.playTogether(animator1, animator2)
        mHandSet?.start()
        // Queued at the same moment the 2000 ms pulse starts, so the card begins to sink about
        // when the pulse ends.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_IN, 2000)
    }


    /**
     * Though written below init, this initializer runs before the secondary constructors' bodies,
     * so it exists before the click listener is set.
     */
    private val mHandler = MyHandler(this)
    /**
     * The WeakReference keeps queued delayed messages from holding the view; if the view has been
     * collected the message is dropped, and only MSG_SHOW_IN is acted on.
     */
    class MyHandler(view: WordHamsterView): Handler() {
        private val mReference = WeakReference<WordHamsterView>(view)
        override fun handleMessage(msg: Message) {
            val view = mReference.get()
            if (view != null) {
                when(msg.what) {
                    MSG_SHOW_IN -> {
                        view.showInAnim()
                    }

                }
            }
        }
    }

    /**
     * Stops the pending timeout, the hand pulse and all three frame animations.
     */
    fun release() {
        mHandler.removeCallbacksAndMessages(null)
        mHandSet?.cancel()
        mHamsterIn.stop()
        mHamsterOut.stop()
        mHamsterHit.stop()
    }

    /**
     * Only one listener is held; each call replaces it and the index reported in both callbacks.
     */
    fun setOnHamsterListener(index: Int, l: onHamsterListener) {
        mIndex = index
        mListener = l
    }
}
