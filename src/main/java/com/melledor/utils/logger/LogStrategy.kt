/*
 * Contract for the sink that a format strategy hands its finished text to.
 */
package com.melledor.utils.logger

/**
 * 日志的最终输出方式。
 */
interface LogStrategy {
    fun log(priority: Int, tag: String?, message: String)
}
