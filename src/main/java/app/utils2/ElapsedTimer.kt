/*
 * Measures wall-clock intervals with elapsedRealtime: start stamps a time, and stop adds the gap
 * since then to a running total.
 */
package app.utils2

import android.os.SystemClock

/**
 * description 1毫秒 = 1000,000 纳秒
 */
object ElapsedTimer {
    var startTime: Long = 0
    var endTime: Long = 0
    var totalTime: Long = 0

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun stop() {
        endTime = SystemClock.elapsedRealtime()
        totalTime += endTime - startTime
    }

    val elapsed: Long
        get() = 0
}
