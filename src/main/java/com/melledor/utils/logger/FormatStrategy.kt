/*
 * Contract between a log adapter and the code that shapes and sends each line.
 */
package com.melledor.utils.logger

/**
 * 日志格式化策略：把一条日志整理成最终文本再输出。
 */
interface FormatStrategy {
    fun log(priority: Int, tag: String?, message: String)
}
