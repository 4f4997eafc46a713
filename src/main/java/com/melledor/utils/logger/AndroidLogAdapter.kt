/*
 * Hands each message to the format strategy given at construction, with its priority and tag
 * unchanged.
 */
package com.melledor.utils.logger

/**
 * 控制台日志；默认全部输出，子类可重写 isLoggable 按条件过滤。
 */
open class AndroidLogAdapter(private val formatStrategy: FormatStrategy) : LogAdapter {

    override fun isLoggable(priority: Int, tag: String?): Boolean {
        return true
    }

    override fun log(priority: Int, tag: String?, message: String) {
        formatStrategy.log(priority, tag, message)
    }
}
