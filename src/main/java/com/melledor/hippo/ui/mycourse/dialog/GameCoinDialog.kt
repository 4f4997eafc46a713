/*
 * Plays a reward sequence in a full-screen dialog and then dismisses the dialog. Star icons pop in
 * one after another, then a coin group rises from the star row while its "+N" label fades out,
 * then each coin flies along a curve to a target point. Animator listeners never start the next
 * step directly. They post messages to MyHandler, which keeps the star and coin indices and calls
 * back into the dialog. The caller should pass counts through newInstance and call setEndView and
 * addOnCoinAddListener before the dialog is shown.
 */
package com.melledor.hippo.ui.mycourse.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.PointF
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import app.config.AudioEffectPlayer
import app.utils2.ScreenUtils
import com.gyf.immersionbar.ImmersionBar
import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment
import java.lang.ref.WeakReference

/**
 * Description 星星与营养币奖励动画
 */
class GameCoinDialog : BaseDialogFragment() {

    /**
     * Default is a no-op. After each coin lands it receives the running total, 1 up to starNum.
     */
    private var onCoinAddListener: (coinCount: Int) -> Unit = {}

    companion object {

        /**
         * Stores both counts in the fragment arguments, and initView reads them back with defaults
         * 0 and 3. starCount is the number of stars drawn and starNum is how many are filled and
         * how many coins fly.
         */
        @JvmStatic
        fun newInstance(
            starNum: Int,
            starCount: Int = 3
        ): GameCoinDialog {
            val gameCoinDialog = GameCoinDialog()
            val bundle = bundleOf(
                "starNum" to starNum,
                "starCount" to starCount
            )
            gameCoinDialog.arguments = bundle
            return gameCoinDialog
        }
    }

    // 营养币视图落入位置
    private var endX = 0
    /**
     * Window coordinates of the coins' landing point, set by setEndView. Both stay 0 if setEndView
     * is never called.
     */
    private var endY = 0

    /**
     * Builds starCount 50dp stars in display order, matching the indices the handler walks. For
     * example, starNum 2 and starCount 3 give checked, checked, unchecked. Only the last star has
     * no 12dp right margin, and every star stays invisible until its own animation starts.
     */
    private fun initStarView() {
        for (i in 1..starCount) {
            val ivStar = ImageView(mContext)
            val params = LinearLayout.LayoutParams(ScreenUtils.dp2px(50f), ScreenUtils.dp2px(50f))
            if (i < starCount) {
                params.rightMargin = ScreenUtils.dp2px(12f)
            }
            if (i <= starNum) {
                ivStar.setImageResource(R.drawable.ic_game_coin_dialog_star_checked)
            } else {
                ivStar.setImageResource(R.drawable.ic_game_coin_dialog_star_unchecked)
            }
            ivStar.scaleType = ImageView.ScaleType.CENTER_CROP
            ivStar.visibility = View.INVISIBLE
            ivStar.layoutParams = params
            requireView().findViewById<LinearLayout>(R.id.llStar).addView(ivStar)
            starViews.add(ivStar)
        }
    }

    /**
     * The handler is created with the fragment and holds it only weakly, so queued messages do not
     * keep a dismissed dialog alive.
     */
    private val handler = MyHandler(this)
    private var starNum = 0
    private var starCount = 0

    private var starAnimatorSet: AnimatorSet? = null
    private var coinAnimatorSet: AnimatorSet? = null
    private var coinFlyAnimator: ValueAnimator? = null

    /**
     * Guards every listener callback, so nothing becomes visible and no further message is posted
     * once the fragment is detached or has no view.
     */
    private fun isCanDoAnimation() = isAdded && view != null

    /**
     * 获得营养币动画
     */
    private fun startCoinAnimation() {
        // Gives 583 ms for the rise and fade-in and 500 ms for the label fade.
        val duration = 3500L / 6L
        val duration2 = 3000L / 6L
        val coinAlphaAnimator = ObjectAnimator.ofFloat(requireView().findViewById<FrameLayout>(R.id.flCoin), "alpha", 0f, 1f)
        coinAlphaAnimator.duration = duration

        // Y轴动画
        var statLocation = IntArray(2)
        requireView().findViewById<LinearLayout>(R.id.llStar).getLocationInWindow(statLocation)
        val starY = statLocation[1]
        statLocation = IntArray(2)
        requireView().findViewById<FrameLayout>(R.id.flCoin).getLocationInWindow(statLocation)
        val coinY = statLocation[1]
        // The offset is the star row's top minus the coin group's top. For example, 800 - 500 =
        // 300, so the group starts 300 px lower and slides up to its layout position.
        val coinYMinus = starY - coinY
        val coinTranslateAnimator = ObjectAnimator.ofFloat(requireView().findViewById<FrameLayout>(R.id.flCoin), "translationY", coinYMinus.toFloat(), 0f)
        coinTranslateAnimator.duration = duration

        // 数字Y动画
        val coinNumTranslateAnimator = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tvCoinNum), "translationY", coinYMinus.toFloat(), 0f)
        coinNumTranslateAnimator.duration = duration

        // 消失动画
        val centerFadeOut = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tvCoinNum), "alpha", 1f, 0f)
        centerFadeOut.duration = duration2
        coinAnimatorSet = AnimatorSet()
        coinAnimatorSet?.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (isCanDoAnimation()) {
                        requireView().findViewById<FrameLayout>(R.id.flCoin).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvCoinNum).visibility = View.VISIBLE
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    if (isCanDoAnimation()) {
                        handler.sendEmptyMessage(MyHandler.MSG_FLY_COIN)
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
            })
            // The fade-in and both slides run together for 583 ms, then the label fades for 500
            // ms. The end of the whole set, about 1083 ms in, starts the coin flights.
            play(coinAlphaAnimator).with(coinTranslateAnimator).with(coinNumTranslateAnimator).before(centerFadeOut)
            start()
        }
    }

    /**
     * 1000 / 3f truncates to 333 ms. This is the length of each star pop and each coin flight, and
     * half of it, 166 ms, is the stagger between consecutive items.
     */
    private val coinAnimationDuration = (1000 / 3f).toLong()

    private val starAnimationDuration = (2000 / 3f).toLong()

    private val starViews = mutableListOf<ImageView>()

    /**
     * 星星闪烁动画
     */
    private fun startStarAnimation(view: ImageView, position: Int) {
        // Each star overshoots to 1.4× before settling at 1×.
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1.4f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1.4f, 1f)
        starAnimatorSet = AnimatorSet()
        starAnimatorSet?.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (isCanDoAnimation()) {
                        view.visibility = View.VISIBLE
                        // Each star schedules the next one 166 ms after it starts, so pops
                        // overlap. The handler ignores the message that follows the last star.
                        handler.sendEmptyMessageDelayed(MyHandler.MSG_SHOW_STAR, (coinAnimationDuration / 2).toLong())
                    }
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Only the last star moves the sequence on to the coin animation. If starCount
                    // is 0, no star animates, so nothing later in the chain ever runs.
                    if (position == starViews.size - 1 && isCanDoAnimation()) {
                        handler.sendEmptyMessageDelayed(MyHandler.MSG_START_COIN_ANIMATION, (coinAnimationDuration / 2).toLong())
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            playTogether(scaleXAnimator, scaleYAnimator)
            this.duration = coinAnimationDuration.toLong()
            start()
        }
    }

    /** 营养币的显示数量 */
    private var coinCount = 0

    /**
     * Cancelling may still fire onAnimationEnd callbacks that post messages. Clearing the queue
     * afterwards removes those as well as any delayed steps.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        starAnimatorSet?.cancel()
        coinAnimatorSet?.cancel()
        coinFlyAnimator?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Routes each step of the sequence. starPosition and coinPosition only increase, so each star
     * and each coin is started at most once.
     */
    class MyHandler(dialog: GameCoinDialog) : Handler() {
        companion object {
            const val MSG_SHOW_STAR = 0 // 开始星星动画
            const val MSG_START_COIN_ANIMATION = 1 // 获得营养币动画
            const val MSG_FLY_COIN = 2 // 飞营养币动画
            const val MSG_FINISH = 3 // 弹窗结束动画
        }

        private var starPosition = 0
        private var coinPosition = 0
        private val dialogReference: WeakReference<GameCoinDialog> = WeakReference<GameCoinDialog>(dialog)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val dialog = dialogReference.get()
            if (null != dialog) {
                when (msg.what) {
                    // 星星闪烁动画
                    MSG_SHOW_STAR -> if (starPosition < dialog.starViews.size) {
                        dialog.startStarAnimation(dialog.starViews[starPosition], starPosition)
                        starPosition++
                    }
                    // 获得营养币动画
                    MSG_START_COIN_ANIMATION -> dialog.startCoinAnimation()
                    // 飞营养币动画
                    MSG_FLY_COIN -> {
                        // Each message launches the next coin. With no coins at all (starNum 0),
                        // it goes straight to finishing after 500 ms. Extra messages after the
                        // last coin, including the one the last coin posts when it starts, match
                        // neither branch and are ignored.
                        if (coinPosition < dialog.coinViews.size) {
                            dialog.startCoinFlyAnimation(dialog.coinViews[coinPosition])
                            coinPosition++
                        } else if (dialog.coinViews.isEmpty()) {
                            sendEmptyMessageDelayed(MSG_FINISH, 500)
                        }
                    }
                    // Dismisses only once every coin has been launched. For example, starNum 3
                    // means the third landing posts MSG_FINISH and 3 == 3 closes the dialog, and
                    // an empty list closes it because 0 == 0.
                    MSG_FINISH -> if (coinPosition == dialog.coinViews.size) {
                        dialog.dismissDialog()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Adds starNum 23dp coins on top of each other inside the coin group. A starNum of 0 or less
     * adds none.
     */
    private fun initCoinView() {
        for (i in 1..starNum) {
            val ivCoin = ImageView(mContext)
            ivCoin.layoutParams = FrameLayout.LayoutParams(ScreenUtils.dp2px(23f), ScreenUtils.dp2px(23f))
            ivCoin.scaleType = ImageView.ScaleType.CENTER_CROP
            ivCoin.setImageResource(R.drawable.def_hippo_coin)
            requireView().findViewById<FrameLayout>(R.id.flCoin).addView(ivCoin)
            coinViews.add(ivCoin)
        }
    }

    private val coinViews = mutableListOf<ImageView>()

    /**
     * 动态拼营养币飞行的路径曲线
     */
    class PointFTypeEvaluator(control: PointF) : TypeEvaluator<PointF> {
        var controlPoint = control
        var resultPoint = PointF()
        override fun evaluate(
            fraction: Float,
            startValue:
            PointF,
            endValue: PointF
        ): PointF {
            return interpolate(startValue, endValue, controlPoint, fraction)
        }

        /**
         * 获取贝塞尔曲线上的点（二次贝塞尔曲线）
         *
         * @param from    起始点
         * @param to      结束点
         * @param control 控制点
         * @param fraction 当前progress的百分比(maxProgress->1f)
         */
        private fun interpolate(from: PointF, to: PointF, control: PointF, fraction: Float): PointF {
            // This is the quadratic Bézier formula. For example, with from (0,0), to (100,200),
            // control (100,0) and fraction 0.5, x = 0.25·0 + 0.5·100 + 0.25·100 = 75 and y = 0 + 0
            // + 0.25·200 = 50.
            resultPoint.x = (1 - fraction) * (1 - fraction) * from.x +
                2 * fraction * (1 - fraction) * control.x +
                fraction * fraction * to.x
            resultPoint.y =
                (1 - fraction) * (1 - fraction) * from.y +
                2 * fraction * (1 - fraction) * control.y +
                fraction * fraction * to.y
            return resultPoint
        }
    }

    /**
     * 开始营养币飞的动画
     * 将视图从屏幕内的起始位置沿着曲线移动到结束位置，并在动画过程中添加事件监听器。
     *　@param view 代表要执行动画的视图。
     */
    private fun startCoinFlyAnimation(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val start = PointF(location[0].toFloat(), location[1].toFloat())
        val end = PointF(endX.toFloat(), endY.toFloat())
        // The control point takes the end's x and the start's y, so the coin first moves sideways
        // toward the target's column and then curves vertically into it.
        val controlPoint = PointF(endX.toFloat(), location[1].toFloat())
        coinFlyAnimator = ValueAnimator.ofObject(PointFTypeEvaluator(controlPoint), start, end)
        // 监听
        coinFlyAnimator?.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (isCanDoAnimation()) {
                        // Starting a flight schedules the next coin 166 ms later, so coins leave
                        // in a stream rather than all at once.
                        handler.sendEmptyMessageDelayed(MyHandler.MSG_FLY_COIN, (coinAnimationDuration / 2).toLong())
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (isCanDoAnimation()) {
                        coinCount++
                        onCoinAddListener.invoke(coinCount)
                        // After the final landing, MSG_FINISH is posted with a 500 ms pause so the
                        // last coin stays visible briefly.
                        if (coinCount == starNum) {
                            handler.sendEmptyMessageDelayed(MyHandler.MSG_FINISH, 500)
                        }
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })

            addUpdateListener { animation: ValueAnimator ->
                val point = animation.animatedValue as PointF
                // The evaluator yields absolute points, so subtracting the start turns them into
                // translations of the coin from where it was laid out.
                view.translationX = point.x - start.x
                view.translationY = point.y - start.y
            }
            duration = coinAnimationDuration.toLong()
            start()
        }
    }

    /**
     * The location is read when this is called, so the end view must already be laid out. The
     * method returns this so calls can be chained.
     */
    fun setEndView(endView: View): GameCoinDialog {
        val location = IntArray(2)
        endView.getLocationInWindow(location)
        endX = location[0]
        endY = location[1]
        return this
    }

    /**
     * A single listener is kept, and each call replaces the previous one.
     */
    fun addOnCoinAddListener(block: (coinCount: Int) -> Unit): GameCoinDialog {
        onCoinAddListener = block
        return this
    }

    override fun bindLayout() = R.layout.dialog_game_coin

    override fun initView(view: View) {
        ImmersionBar.with(this).init()
        setDimAmount(0.7f)
        // The dialog fills the whole screen with a 0.7 dim behind it.
        setSize(ScreenUtils.getScreenWidthPixels(), ScreenUtils.getScreenHeightPixels())

        arguments?.run {
            starNum = getInt("starNum", 0)
            starCount = getInt("starCount", 3)
        }
        // 奖励N营养币
        requireView().findViewById<TextView>(R.id.tvCoinNum).text = "+$starNum"
        // Both view lists are filled before the first message is sent, so the handler's indices
        // refer to existing views.
        initStarView()
        initCoinView()
        handler.sendEmptyMessage(MyHandler.MSG_SHOW_STAR)
        // Playing the "excellent" effect depends only on every drawn star being filled.
        if (starNum == starCount) {
            AudioEffectPlayer.playExcellent()
        } else {
            AudioEffectPlayer.playGoodJob()
        }
    }
}
