/*
 * Optionally puts the thread name before the message, merges the tags, and passes the result to a
 * log strategy. Without a strategy from the builder, output goes to Logcat. Thread names are shown
 * unless showThreadInfo(false) is called.
 */
package com.melledor.utils.logger

/**
 * 单行格式：可选地在消息前加上线程名，再交给 logStrategy 输出。
 */
class SimpleFormatStrategy private constructor(builder: Builder) : FormatStrategy {

    private val showThreadInfo: Boolean = builder.showThreadInfo
    private val logStrategy: LogStrategy = builder.logStrategy ?: LogcatLogStrategy()
    private val tag: String = builder.tag

    override fun log(priority: Int, tag: String?, message: String) {
        // Same rule as the file format: the own tag alone, or own tag and caller tag joined by a
        // dash.
        val logTag = if (tag.isNullOrEmpty() || tag == this.tag) this.tag else this.tag + "-" + tag
        // Example: "hi" logged on thread "main" becomes "Thread: main | hi".
        val text = if (showThreadInfo) "Thread: " + Thread.currentThread().name + " | " + message else message
        logStrategy.log(priority, logTag, text)
    }

    class Builder internal constructor() {
        internal var showThreadInfo = true
        internal var logStrategy: LogStrategy? = null
        internal var tag = "PRETTY_LOGGER"

        fun showThreadInfo(value: Boolean): Builder {
            showThreadInfo = value
            return this
        }

        fun logStrategy(value: LogStrategy?): Builder {
            logStrategy = value
            return this
        }

        fun tag(tag: String?): Builder {
            // null keeps the current tag instead of clearing it.
            this.tag = tag ?: this.tag
            return this
        }

        fun build(): SimpleFormatStrategy {
            return SimpleFormatStrategy(this)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
