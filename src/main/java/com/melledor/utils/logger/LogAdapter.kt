/*
 * Contract Logger uses for each message: it calls the check first, then the write.
 */
package com.melledor.utils.logger

/**
 * 日志输出目标：isLoggable 决定某条日志是否输出，log 负责输出。
 */
interface LogAdapter {
    fun isLoggable(priority: Int, tag: String?): Boolean

    fun log(priority: Int, tag: String?, message: String)
}
