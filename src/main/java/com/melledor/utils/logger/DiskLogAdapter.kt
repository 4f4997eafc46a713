/*
 * Works like the console adapter; only the strategy passed in decides where the text ends up.
 */
package com.melledor.utils.logger

/**
 * 文件日志；所有级别都写入。
 */
open class DiskLogAdapter(private val formatStrategy: FormatStrategy) : LogAdapter {

    override fun isLoggable(priority: Int, tag: String?): Boolean {
        return true
    }

    override fun log(priority: Int, tag: String?, message: String) {
        formatStrategy.log(priority, tag, message)
    }
}
