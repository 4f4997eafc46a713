/*
 * Writes each line to Logcat at the given priority, and uses NO_TAG when no tag is given.
 */
package com.melledor.utils.logger

import android.util.Log

/**
 * 输出到 Logcat。
 */
class LogcatLogStrategy : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        Log.println(priority, tag ?: "NO_TAG", message)
    }
}
