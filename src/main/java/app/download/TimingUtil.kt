package app.download

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class TimingUtil {

    private val mHandler = Handler(Looper.getMainLooper())

    /** 计时是否正在继续  */
    private var mIsTiming = false

    /** 记录已经走过的时间  */
    private var mTime: Long = 0

    /** 计时时间变化的监听  */
    private var mOnTimeChangedListener: ((Long) -> Unit)? = null

    /** 更新时间的 Runnable  */
    private val mTicker: Runnable = object : Runnable {
        override fun run() {
            // The listener gets the value before the increment, so the first tick reports 0.
            mOnTimeChangedListener?.invoke(mTime)
            mTime += 100 // 更新时间100ms

            // 计算下次更新时间的绝对时间
            val now = SystemClock.uptimeMillis()
            // This aligns each tick to the next 100 ms uptime boundary. For example, now=1234
            // gives next=1300, and now=1300 gives 1400.
            val next = now + (100 - now % 100)
            mHandler.postAtTime(this, next)
        }
    }

    /** 重新开始计时  */
    fun restartTiming() {
        mIsTiming = true
        // Removing before posting keeps a single ticker queued.
        mHandler.removeCallbacks(mTicker)
        mTime = 0L
        mHandler.post(mTicker)
    }

    /** 开始计时  */
    fun startTiming() {
        // This guard stops a second ticker from being queued.
        if (!mIsTiming) {
            mIsTiming = true
            mHandler.post(mTicker)
        }
    }

    /** 停止计时  */
    fun stopTiming() {
        mIsTiming = false
        // Stop resets the time to 0, while pauseTiming keeps mTime.
        mTime = 0L
        mHandler.removeCallbacks(mTicker)
    }

    /**
     * 这个计时器是否正在运行
     */
    fun isTiming(): Boolean {
        return mIsTiming
    }

    /** 暂停计时  */
    fun pauseTiming() {
        mIsTiming = false
        mHandler.removeCallbacks(mTicker)
    }

    /**
     * 获取计时时间
     * @return 毫秒
     */
    fun getTimingTime(): Long {
        return mTime
    }

    val timingTime: Long
        @JvmName("timingTimeValue") get() = mTime

    // The calls above under the names other callers use: stop keeps the time so it can still be
    // read, release clears it.
    fun start() = restartTiming()

    fun stop() = pauseTiming()

    fun release() = stopTiming()

    /** 设置计时变化的监听  */
    fun setOnTimeChangedListener(listener: (Long) -> Unit) {
        mOnTimeChangedListener = listener
    }
}
