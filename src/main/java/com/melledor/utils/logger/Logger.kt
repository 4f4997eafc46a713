/*
 * Sends each message to every registered adapter, always with a null tag. log, d and debug all use
 * DEBUG; i and info use INFO. There is no way to remove an adapter, and adding the same one twice
 * makes it log twice.
 */
package com.melledor.utils.logger

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 日志入口：每条日志交给所有已添加的 LogAdapter，由各 adapter 决定是否输出以及输出到哪里(控制台/文件)。
 */
object Logger {

    /**
     * A copy-on-write list lets adapters be added while another thread loops over them.
     */
    private val logAdapters: MutableList<LogAdapter> = CopyOnWriteArrayList()

    @JvmStatic
    fun addLogAdapter(adapter: LogAdapter) {
        logAdapters.add(adapter)
    }

    @JvmStatic
    fun log(message: String?) {
        log(Log.DEBUG, message)
    }

    @JvmStatic
    fun d(message: String?) {
        log(Log.DEBUG, message)
    }

    @JvmStatic
    fun debug(message: String?) {
        log(Log.DEBUG, message)
    }

    @JvmStatic
    fun i(message: String?) {
        log(Log.INFO, message)
    }

    @JvmStatic
    fun info(message: String?) {
        log(Log.INFO, message)
    }

    private fun log(priority: Int, message: String?) {
        // A null or empty message becomes a fixed placeholder, so adapters never get empty text.
        val text = if (message.isNullOrEmpty()) "Empty/NULL log message" else message
        for (adapter in logAdapters) {
            // The tag passed is always null, so an adapter cannot filter by tag here.
            if (adapter.isLoggable(priority, null)) {
                adapter.log(priority, null, text)
            }
        }
    }
}
